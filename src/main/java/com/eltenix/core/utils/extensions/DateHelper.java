package com.eltenix.core.utils.extensions;

/**
 * Date helper; UserManager only constructs it
 */
public final class DateHelper {
}
