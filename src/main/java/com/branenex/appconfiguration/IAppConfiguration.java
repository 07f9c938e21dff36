/*
 * Callback methods a caller may expose; AppConfiguration finds them by name through reflection.
 */
package com.branenex.appconfiguration;

import org.json.JSONObject;

public interface IAppConfiguration {
    public void setConfigData(JSONObject configData);

    public void showError(String error);

    public void showConnectionStatusAlert();
}
