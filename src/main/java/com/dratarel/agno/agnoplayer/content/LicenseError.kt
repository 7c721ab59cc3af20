package com.dratarel.agno.agnoplayer.content

/** Thrown when the content service refuses the licence key. */
class LicenseError(message: String? = null) : Exception(message)
