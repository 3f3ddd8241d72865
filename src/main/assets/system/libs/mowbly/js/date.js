/* Date.now for hosts older than ES5; Rhino and the WebViews have it natively. */
if (!Date.now) Date.now = function () { return new Date().getTime(); };
