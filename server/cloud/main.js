// Cloud functions that the app calls through ParseCloud.callFunctionInBackground.

// Sends a push with the text in data to every installation of the user whose objectId is someKey.
Parse.Cloud.define('pushAndroid', async (request) => {
  const { someKey, data } = request.params;
  const query = new Parse.Query(Parse.Installation);
  query.equalTo('userID', someKey);
  await Parse.Push.send({ where: query, data: { alert: data } }, { useMasterKey: true });
  return 'Push sent to ' + someKey;
});

// Marks the user whose objectId is userId as reported, with the message, and returns that user.
Parse.Cloud.define('reportUser', async (request) => {
  const { userId, reportMessage } = request.params;
  const user = await new Parse.Query(Parse.User).get(userId, { useMasterKey: true });
  user.set('isReported', true);
  user.set('reportMessage', reportMessage);
  return user.save(null, { useMasterKey: true });
});
