/*
 * Holds one process-wide Context, set before any code reads it.
 */
package com.zendetor.base

import android.content.Context

object ParticleNetwork {
    lateinit var context: Context
}
