package com.up10.megatv.ui

/** Variantes de Btn */
enum class Btn { PRIMARY, SECONDARY, GHOST }
