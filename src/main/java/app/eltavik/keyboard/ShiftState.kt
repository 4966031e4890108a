/*
 * Lists the keyboard's shift modes: off, once or locked.
 */
package app.eltavik.keyboard

enum class ShiftState { OFF, ONCE, LOCK }
