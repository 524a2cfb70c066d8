/*
 * Parses the config reply on top of BaseResponse, which fills status and json from the entity. On
 * a non-OK status every field stays null and ApiClient is left alone. On OK the four domain keys
 * are required: a missing one throws JSONException out of the constructor. appVersion is optional.
 * The production and testbed domains are then pushed into ApiClient's static domain setting, which
 * later request URLs share.
 */
package com.pribelio.videoslideshow.musicvideomaker.api;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.json.JSONException;

import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient.ApiStatus;

public class ConfigResponse extends BaseResponse {
    @SuppressWarnings("unused")
    private static final String TAG = ConfigResponse.class.getSimpleName();

    final String testbedDomain;
    final String productionDomain;
    final String adDomain;
    final String adTestbedDomain;
    final String appVersion;

    public ConfigResponse(HttpEntity entity) throws IOException, JSONException {
        super(entity);

        if (status != ApiStatus.OK) {
            testbedDomain = null;
            productionDomain = null;
            adDomain = null;
            adTestbedDomain = null;
            appVersion = null;
            return;
        }
        else {
            testbedDomain = json.getString("testbeddomain");
            productionDomain = json.getString("productiondomain");
            adDomain = json.getString("adDomain");
            adTestbedDomain = json.getString("adTestbedDomain");
            
            // opt gives null for a missing key, so appVersion is optional; a numeric value such as
            // 3 is kept as the string "3".
            Object appVersionValue = json.opt("appVersion");
            if (appVersionValue == null) {
                appVersion = null;
            } else {
                appVersion = appVersionValue.toString();
            }
            
            // Reached only after all four getString calls succeed, so ApiClient never receives a
            // partial pair; the ad domains stay in this object only.
            ApiClient.setDomains(productionDomain, testbedDomain);
        }
    }

    @Override
    public final ApiStatus getStatus() {
        return status;
    }
}
