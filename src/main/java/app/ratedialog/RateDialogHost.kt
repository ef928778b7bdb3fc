/*
 * Marker type with no members, passed to RateDialogFragment as its listener.
 */
package app.ratedialog

interface RateDialogHost
