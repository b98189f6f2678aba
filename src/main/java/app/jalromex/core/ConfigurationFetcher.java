/*
 * Fetches a company configuration with a GET to the endpoint plus configPath, sending the given
 * token as a Bearer Authorization header, and returns the response cast to String.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import java.util.HashMap;

public abstract class ConfigurationFetcher {

    public static String fetchConfiguration(String configPath, String token, String endpoint) throws Exception {
        try {
            LogService.debug("ConfigurationService", "getConfigurationsByTypeAndActiveCompany");
            final String configUrl = endpoint + "/rest/api/companyConfigurationService/" + configPath;
            final HashMap<String, String> configHeaders = new HashMap<>();
            configHeaders.put("Content-Type", "application/json");
            configHeaders.put("Authorization", "Bearer " + token);
            return (String) new HttpRequest().execute(HttpMethod.GET, configUrl, configHeaders, null);
        }
        catch (Exception e) {
            LogService.error("ConfigurationService", "getConfigurationsByTypeAndCompanyId catch: ", e);
            throw new Exception("Request error for getConfigurationsByTypeAndActiveCompany: " + e.getMessage(), e);
        }
    }
}
