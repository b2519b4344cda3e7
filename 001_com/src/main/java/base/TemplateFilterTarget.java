package base;

import android.app.Application;

/**
 * Base of the application object. Adds no behaviour of its own; {@code InstaxShareAppication}
 * builds on it.
 */
public class TemplateFilterTarget extends Application {}
