package com.motorola.simmanager;

import android.app.Application;

/**
 * This class only exists for the purposes of returning an application
 * context in a static call like SimManagerApp.getStringOverlaidResourceId(R.string.string_id).
 *
 */
public class SimManagerApp extends Application {

    /**
     * Set only in onCreate; until then it is null, and getStringOverlaidResourceId passes null to
     * OverlayResources.
     */
    private static SimManagerApp instance;
    
	/**
	 * Return the overlaid resource id. In the case the content is overlaid in the
	 * resources directory, the overlaid id is returned, otherwise the original is returned.
	 * @param id Id of resource to check for overlaid value
	 * @return id of either the original id or overload id
	 */
	static int getStringOverlaidResourceId(int id) {
		return OverlayResources.getStringOverlaidResourceId(instance, id);
	}

	/**
	 * Return the overlaid id of an integer resource, as getStringOverlaidResourceId does for strings.
	 * @param id Id of resource to check for overlaid value
	 * @return id of either the original id or overload id
	 */
	static int getIntegerOverlaidResourceId(int id) {
		return OverlayResources.getIntegerOverlaidResourceId(instance, id);
	}

    
    /**
     * Return the program instance
     * @return instance of the application
     */
    static SimManagerApp getInstance() {
        return instance;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned before any static helper that reads instance is used.
        instance = this;
    }
}
