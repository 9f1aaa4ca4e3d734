/*
 * Supplies the options callback that SentryAndroid.init runs at startup, setting the DSN that
 * tells the SDK where to send events.
 */
package com.fenbenex.alrite_mobile;

import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.core.Sentry;
import io.sentry.core.SentryOptions;

final class SentryConfigurator implements Sentry.OptionsConfiguration {
	@Override
	public void configure(SentryOptions options) {
		// The cast assumes the Android SDK passes SentryAndroidOptions; any other options type
		// throws ClassCastException here.
		this.configureOptions((SentryAndroidOptions)options);
	}

	public final void configureOptions(SentryAndroidOptions options) {
		options.setDsn("https://PUBLIC_KEY@sentry.example/3");
	}

	public static final SentryConfigurator instance = new SentryConfigurator();
}
