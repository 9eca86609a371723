package com.syriza.chatr.model;

/**
 * One drawer row: its title, the key that picks its icon and action, and an optional landing page
 * with its params.
 */
public class NavItem {
    private String title;
    private String key;
    private String landingPage;
    private String params;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLandingPage() {
        return landingPage;
    }

    public void setLandingPage(String landingPage) {
        this.landingPage = landingPage;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
