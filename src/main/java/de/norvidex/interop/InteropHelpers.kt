/*
 * Joins each element's toString, wrapped in double quotes, into a bracketed comma-separated list;
 * an empty list gives [].
 */
package de.norvidex.interop

fun ArrayList<*>.toJsArray() :String {
  var arrayString = ""

  for (element in this) {
    if (arrayString.isEmpty()) {
      arrayString = "\"$element\""
    } else {
      arrayString += ", \"$element\""
    }
  }

  return "[$arrayString]"
}
