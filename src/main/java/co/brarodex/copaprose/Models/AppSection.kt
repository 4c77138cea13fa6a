/*
 * Mutable holder for a section name and two flags, which start empty and false.
 */
package co.brarodex.copaprose.Models

class AppSection {
    var name: String = ""
    var active = false
    var `default` : Boolean = false
}
