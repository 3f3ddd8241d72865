/* The page side of the native bridge, shared by the system pages and the background tasks.
 * FeatureBinder is the native binder: the WebView's JavaScript interface, or Rhino's global. */
var __mowbly__ = (function () {
	var callbacks = {}, listeners = {}, count = 0;
	var m = {
		context: {},
		/* Calls feature.method with the arguments object, keyed by argument name. The callback
		 * gets the responses of async methods; the return value is the sync response. */
		invoke: function (feature, method, args, callback) {
			var id = null;
			if (callback) {
				id = "cb" + (++count);
				callbacks[id] = callback;
			}
			var r = FeatureBinder.invoke(feature, method, JSON.stringify(args || {}), id, m.context.pageName || null);
			return r == null ? null : JSON.parse(String(r));
		},
		on: function (event, fn) {
			(listeners[event] = listeners[event] || []).push(fn);
		},
		fire: function (event, data) {
			var l = listeners[event] || [];
			for (var i = 0; i < l.length; i++) l[i](data);
		},
		__CallbackClient: {
			onreceive: function (id, response, keep) {
				var cb = callbacks[id];
				if (!keep) delete callbacks[id];
				if (cb) cb(response);
			}
		},
		_onPageLoad: function (ctx) { m.context = ctx; m.fire("load", ctx); },
		_pageOpened: function (ctx) { m.context = ctx; m.fire("open", ctx); },
		_onOpenFromNotification: function () { m.fire("notificationOpen"); },
		_onPreferencesUpdate: function (p) { m.context.preferences = p; m.fire("preferences", p); },
		_onPackPreferencesUpdate: function (p, pp, ap) { m.fire("preferences", p); },
		_onBackgroundJSTaskStatusChange: function (name, status) { m.fire("taskStatus", {name: name, status: status}); },
		_onBackgroundJSTaskProgressChange: function (name, message) { m.fire("taskProgress", {name: name, message: message}); },
		Shell: {PackManager: {}, PushNotificationManager: {}}
	};
	var events = ["FetchUpdatesFailed", "PackDownloadFailed", "PackDownloaded", "PackInstallFailed", "PackInstalled",
		"PackRevokeFailed", "PackRevoked", "PackUninstallFailed", "PackUninstalled", "PackUpdateFailed", "PackUpdated",
		"UpdatesInstallFailed", "UpdatesInstalled", "UpdatesMetadataAvailable"];
	for (var i = 0; i < events.length; i++) {
		(function (e) { m.Shell.PackManager["on" + e] = function (r) { m.fire(e, r); }; })(events[i]);
	}
	m.Shell.PushNotificationManager.onNotificationReceived = function (n) { m.fire("notification", n); };
	return m;
})();
