// Injected by MainActivity into every local page: androidCall(name, arg) answers a Promise that
// settles when MainActivity.Bridge replies through window.__androidReply({id, ok, value | error}).
(function () {
  if (window.androidCall) return;
  var next = 1;
  var waiting = {};
  window.androidCall = function (name, arg) {
    return new Promise(function (resolve, reject) {
      var id = next++;
      waiting[id] = { resolve: resolve, reject: reject };
      AuthorAndroid.call(name, JSON.stringify(arg || {}), id);
    });
  };
  window.__androidReply = function (reply) {
    var call = waiting[reply.id];
    if (!call) return;
    delete waiting[reply.id];
    if (reply.ok) call.resolve(reply.value);
    else call.reject(new Error(reply.error));
  };
})();
