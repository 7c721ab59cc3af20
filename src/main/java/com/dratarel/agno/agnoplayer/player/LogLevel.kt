/*
 * Three levels of logging, from nothing through errors to debug.
 */
package com.dratarel.agno.agnoplayer.player

enum class LogLevel { NONE, ERROR, DEBUG }
