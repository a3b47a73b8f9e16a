/* Stand-in for Facebook Conceal's Entity (stubs/, see README): the name a value is bound to. */
package com.facebook.crypto

class Entity(val name: String)
