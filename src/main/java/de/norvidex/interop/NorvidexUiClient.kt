package de.norvidex.interop

import de.norvidex.WebviewActivity

/**
 * A concrete client that inherits all behaviour from NorvidexUiClientBase unchanged.
 */
class NorvidexUiClient(activity: WebviewActivity) : NorvidexUiClientBase(activity)
