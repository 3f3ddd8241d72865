/* A task's scripts hold their task by its name: new BackgroundTask(name). publishProgress(message),
 * message an object, reaches the pages subscribed to the task (their __mowbly__ fires
 * "taskProgress"); finish() drops the task and stops the service running it. Each also fires its
 * event ("progress", "finish") here, for the task's other scripts. */
function BackgroundTask(name) {
	Observable(this);
	this.name = name;
}
BackgroundTask.prototype.publishProgress = function (message) {
	this.fire("progress", message);
	__mowbly__.invoke("backgroundjs", "publishProgress", {taskName: this.name, message: message});
};
BackgroundTask.prototype.finish = function () {
	this.fire("finish");
	__mowbly__.invoke("backgroundjs", "stop", {taskName: this.name});
};
