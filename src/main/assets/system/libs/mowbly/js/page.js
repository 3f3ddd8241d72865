/* Helpers of the system pages. */
function $(id) { return document.getElementById(id); }
function show(text) { $("message").textContent = text; }
function error(r) { return (r && r.error && r.error.message) || "Failed"; }
