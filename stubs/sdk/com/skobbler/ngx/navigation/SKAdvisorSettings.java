// Stand-in for the skobbler maps SDK's SKAdvisorSettings (com.skobbler.ngx.navigation), not the SDK
// itself: the voice advice settings, kept as given.
package com.skobbler.ngx.navigation;

public class SKAdvisorSettings {

    public enum SKAdvisorLanguage {
        LANGUAGE_EN
    }

    public enum SKAdvisorType {
        AUDIO_FILES
    }

    private SKAdvisorLanguage language = SKAdvisorLanguage.LANGUAGE_EN;
    private String advisorConfigPath;
    private String resourcePath;
    private String advisorVoice;
    private SKAdvisorType advisorType = SKAdvisorType.AUDIO_FILES;

    public void setLanguage(SKAdvisorLanguage language) {
        this.language = language;
    }

    public void setAdvisorConfigPath(String advisorConfigPath) {
        this.advisorConfigPath = advisorConfigPath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public void setAdvisorVoice(String advisorVoice) {
        this.advisorVoice = advisorVoice;
    }

    public void setAdvisorType(SKAdvisorType advisorType) {
        this.advisorType = advisorType;
    }
}
