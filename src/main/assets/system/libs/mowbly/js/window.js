/* A background task has no page: Rhino's global object stands for the window the pages' scripts
 * use. */
var window = this;
