/*
 * Tags each layout key's role; CHAR keys carry text, while SPACER keys only pad a row's width.
 */
package app.eltavik.keyboard

enum class KeyKind { CHAR, SHIFT, BACKSPACE, DEL, MODE, SPACE, ENTER, SETTINGS, PCKEY, TERMINAL, OFFLINE, SPACER }
