package com.up10.megatv.ui

import com.up10.megatv.data.Program

/** Um bloco da grade do guia, de startMs a endMs.
 *  prog == null: trecho sem programa conhecido. */
internal data class Slot(val startMs: Long, val endMs: Long, val prog: Program?)
