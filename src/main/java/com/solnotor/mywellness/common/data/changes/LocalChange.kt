/*
 * Carries the key of a change that ChangesManager delivers.
 */
package com.solnotor.mywellness.common.data.changes

data class LocalChange(val key: String)
