// Stand-in for an email service, which can't be had here: the Parse Server's email adapter. It
// sends nothing; each mail (the password reset link among them) is appended to a file, one JSON
// line {to, subject, text} each.
const fs = require('fs');
const path = require('path');

module.exports = (file) => ({
  sendMail({ to, subject, text }) {
    fs.mkdirSync(path.dirname(file), { recursive: true });
    fs.appendFileSync(file, JSON.stringify({ to, subject, text }) + '\n');
    return Promise.resolve();
  },
});
