/*
 * Supplies the shared update flow for system managers: update() reads the stored System, downloads
 * a build when needed and installs it. Progress messages go to a listener that defaults to a
 * no-op.
 */
package com.quadaza.mowbly.system;

/**
 * Base class for system manager.
 *
 */
public abstract class AbstractSystemManager implements SystemManager {

    protected OnProgressListener listener;

    public AbstractSystemManager() {
        listener = new NOPProgressListener();
    }

    @Override
    public void setOnProgressListener(OnProgressListener listener) {
        // A null argument is replaced by a no-op listener instead of being stored.
        this.listener = (listener == null) ? new NOPProgressListener() : listener;
    }

    /**
     * Update the system bundles.
     *
     * @return <code>true</code> if the system bundles are updated.
     *
     */
    @Override
    public boolean update() {
        System system = getSystem();
        if (system == null) {
            // With nothing stored, a fresh System has both builds at 0, which leads to the
            // download path.
            system = new System();
        }
        // A build of 5 with download 7 installs at once. A build of 5 with download 3 downloads
        // first and installs only if that returns 0.
        if (system.getBuild() == 0 || system.getDownloadedBuild() != system.getBuild()) {
            if (system.getDownloadedBuild() > system.getBuild()) {
                return installSystem(system);
            } else {
                if (downloadSystem(system) == 0) {
                    return installSystem(system);
                }
            }
        } else {
            // Nothing to update
        }
        return false;
    }

    public void publishProgress(String message) {
        if (listener != null) {
            listener.onProgress(message);
        }
    }

    protected class NOPProgressListener implements OnProgressListener {

        @Override
        public void onProgress(String message) {
            // NOP
        }
    }
}
