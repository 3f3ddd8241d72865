/* JSON.stringify and JSON.parse carry every call's arguments and results (mowbly.js). Rhino and
 * the WebViews have them natively; a host without them gets this error in the log. */
if (typeof window.JSON != "object") throw new Error("This host has no JSON");
