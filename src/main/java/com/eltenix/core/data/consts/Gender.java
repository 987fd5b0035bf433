/*
 * Unknown, Male or Female; SDKClient.gender records the chosen one as a metric.
 */
package com.eltenix.core.data.consts;

/**
 * User gender
 */
public enum Gender {
    Unknown, Male, Female
}
