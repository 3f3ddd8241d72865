/* Observable(o) gives o events: on(event, fn) adds a listener, fire(event, data) calls the
 * listeners in the order added. */
function Observable(o) {
	var listeners = {};
	o.on = function (event, fn) { (listeners[event] = listeners[event] || []).push(fn); };
	o.fire = function (event, data) {
		var l = listeners[event] || [];
		for (var i = 0; i < l.length; i++) l[i](data);
	};
	return o;
}
