// Storyteller's backend: the Parse Server on 127.0.0.1, with the app's cloud functions, files on
// disk, and the push and mail stand-ins from stubs/. start.sh starts it with its database, in
// server/.run, where its files/ and logs/ go.
const path = require('path');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const mailAdapter = require('../stubs/mail-adapter');
const pushAdapter = require('../stubs/push-adapter');

const port = 1337;
const serverURL = `http://127.0.0.1:${port}/parse`;

ParseServer.startApp({
  appId: 'storyteller',
  clientKey: 'storyteller-client-key',
  masterKey: 'storyteller-master-key',
  databaseURI: 'postgres://postgres@127.0.0.1:5433/storyteller',
  cloud: path.join(__dirname, 'cloud/main.js'),
  serverURL,
  publicServerURL: serverURL,
  port,
  host: '127.0.0.1',
  mountPath: '/parse',
  appName: 'Storyteller',
  filesAdapter: new FSFilesAdapter(),
  emailAdapter: mailAdapter(path.resolve('mail.log')),
  push: { adapter: pushAdapter(path.resolve('push.log')) },
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
});
