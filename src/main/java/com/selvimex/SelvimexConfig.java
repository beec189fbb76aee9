/*
 * Holds settings as public mutable fields with defaults; the constructor fills in the four user
 * strings and gives each instance its own new FontConfig.
 */
package com.selvimex;

public class SelvimexConfig {

    public boolean alwaysSinglePage = false;
    public boolean ignoreUrls = false;
    public boolean useCustomFonts = false;
    public int fontSizeStep = 2;
    public int textColor = 0xFFFFFFFF;
    public int backgroundColor = 0xFFFFFFFF;
    public String userName;
    public String userApp;
    public String userKey;
    public String dataPath;
    
    /**
     * Package-private, so only code in com.selvimex can reach it; the constructor always sets it.
     */
    FontConfig fontConfig;
    
    public SelvimexConfig(
            String name, 
            String app, 
            String key, 
            String path
            ) {
        userName = name;
        userApp = app;
        userKey = key;
        dataPath = path;
        fontConfig = new FontConfig();
    }
}
