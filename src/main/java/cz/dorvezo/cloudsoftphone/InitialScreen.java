package cz.dorvezo.cloudsoftphone;

import android.support.annotation.NonNull;

import cz.dorvezo.ali.Xml;

/**
 * The start settings of the app build, from asset initialScreen.xml:
 * {@code <initialScreen webPortalType="..."/>}.
 */
public class InitialScreen {

    /**
     * The kind of web portal whose theme the cloud server gives.
     */
    public final String webPortalType;

    public InitialScreen(@NonNull Xml xml) {
        webPortalType = xml.getAttribute("webPortalType");
    }
}
