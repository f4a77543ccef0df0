// Stand-in for push delivery (FCM/APNs), which can't be had here: the Parse Server's push adapter.
// It delivers nothing; each push is appended to a file, one JSON line {data, installations} each,
// the installations given by their objectId, userID and deviceToken.
const fs = require('fs');
const path = require('path');

module.exports = (file) => ({
  getValidPushTypes() {
    return ['android', 'ios'];
  },
  send(body, installations) {
    const to = installations.map((i) => ({ objectId: i.objectId, userID: i.userID, deviceToken: i.deviceToken }));
    fs.mkdirSync(path.dirname(file), { recursive: true });
    fs.appendFileSync(file, JSON.stringify({ data: body.data, installations: to }) + '\n');
    return Promise.resolve(installations.map((i) => ({ transmitted: true, device: { deviceToken: i.deviceToken, deviceType: i.deviceType } })));
  },
});
