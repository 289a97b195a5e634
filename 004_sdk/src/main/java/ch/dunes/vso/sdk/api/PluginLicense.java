package ch.dunes.vso.sdk.api;

/**
 * A licence handed to a plug-in through {@link IPluginAdaptor#installLicenses(PluginLicense[])}.
 */
public class PluginLicense {
}
