package app.eltavik.keyboard

/** Single-digit CHAR keys. */
fun isNumberKey(key: KeySpec): Boolean = key.kind == KeyKind.CHAR && key.text.length == 1 && key.text[0].isDigit()

/** Bold face applies only to a single letter/digit label, and only when [enabled]. */
fun boldKeyFace(
    label: String,
    enabled: Boolean,
): Boolean = enabled && label.length == 1 && (label[0].isLetter() || label[0].isDigit())

/** Keys drawn as special (non-character) keys. */
fun isSpecialKey(key: KeySpec): Boolean =
    key.kind == KeyKind.SHIFT || key.kind == KeyKind.BACKSPACE || key.kind == KeyKind.DEL || key.kind == KeyKind.MODE ||
        key.kind == KeyKind.ENTER ||
        key.kind == KeyKind.TERMINAL ||
        key.kind == KeyKind.OFFLINE

/**
 * QWERTY letter layer. With [numbers] on, a digit row is added on top and the QWERTY row
 * carries symbols as corners; otherwise the QWERTY row carries the digits as corners.
 */
fun letterRows(
    numbers: Boolean,
    forwardDelete: Boolean = false,
    offlineKey: Boolean = false,
): List<List<KeySpec>> {
    // Rows run top to bottom, and the optional digit row shifts every later row index by one.
    val rows = mutableListOf<List<KeySpec>>()
    if (numbers) rows.add(numberRow())
    // Corner lists are matched by index, so each needs one entry per letter. row() reads
    // corners[i], so a shorter list throws.
    rows.add(
        row(
            "qwertyuiop",
            if (numbers) {
                listOf(
                    "@",
                    "#",
                    "$",
                    "%",
                    "&",
                    "-",
                    "+",
                    "(",
                    ")",
                    "=",
                )
            } else {
                listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")
            },
        ),
    )
    // With both spacers the weights sum to 10 (0.5 + 9 + 0.5), matching the ten-key rows. With the
    // offline and delete keys the sum becomes 10.5 (0.8 + 9 + 0.7).
    rows.add(
        // Left: offline key or a spacer; right: forward-delete key or a spacer.
        listOf(if (offlineKey) KeySpec(KeyKind.OFFLINE, weight = 0.8f) else KeySpec(KeyKind.SPACER, weight = .5f)) +
            row(
                "asdfghjkl",
                if (numbers) listOf("*", "\"", "'", ":", ";", "!", "^", "/", "\\") else listOf("*", "\"", "'", ":", ";", "!", "@", "/", "#"),
            ) +
            listOf(if (forwardDelete) KeySpec(KeyKind.DEL, weight = .7f) else KeySpec(KeyKind.SPACER, weight = .5f)),
    )
    // 1.5 + 7 + 1.5 keeps this row at the same total weight of 10.
    rows.add(
        listOf(KeySpec(KeyKind.SHIFT, weight = 1.5f)) +
            row(
                "zxcvbnm",
                if (numbers) listOf("_", "~", "`", "|", "[", "]", "?") else listOf("$", "&", "-", "=", "[", "]", "?"),
            ) +
            listOf(KeySpec(KeyKind.BACKSPACE, weight = 1.5f)),
    )
    // The bottom row also totals 10: 1.5 + 1 + 5 + 1 + 1.5.
    rows.add(bottomRow(KeySpec(KeyKind.MODE, "123", weight = 1.5f)))
    return rows
}

/** Symbol layer: digit row plus symbol rows. With [terminal] on, the settings key shares its slot with a terminal key. */
fun symbolRows(terminal: Boolean): List<List<KeySpec>> =
    listOf(
        numberRow(),
        symbols("@#\$\u00A3%&-+()="),
        symbols("*\"':;!?/\\"),
        (if (terminal) listOf(KeySpec(KeyKind.SETTINGS, weight = 1.0f), KeySpec(KeyKind.TERMINAL, weight = 1.0f)) else listOf(KeySpec(KeyKind.SETTINGS, weight = 1.4f))) +
            symbols("_~`|[]^") +
            listOf(KeySpec(KeyKind.BACKSPACE, weight = 1.4f)),
        bottomRow(KeySpec(KeyKind.MODE, "ABC", weight = 1.5f)),
    )

/** PC layer: navigation keys, arrows, Ctrl/Alt modifiers and the shared bottom row. */
fun terminalRows(): List<List<KeySpec>> =
    listOf(
        listOf(
            KeySpec(KeyKind.PCKEY, "Tab"),
            KeySpec(KeyKind.PCKEY, "Esc"),
            KeySpec(KeyKind.PCKEY, "Home"),
            KeySpec(KeyKind.PCKEY, "End"),
            KeySpec(KeyKind.PCKEY, "PgUp"),
            KeySpec(KeyKind.PCKEY, "PgDn"),
        ),
        listOf(
            KeySpec(KeyKind.PCKEY, "\u2190"),
            KeySpec(KeyKind.PCKEY, "\u2191"),
            KeySpec(KeyKind.PCKEY, "\u2193"),
            KeySpec(KeyKind.PCKEY, "\u2192"),
            KeySpec(KeyKind.PCKEY, "Ins"),
            KeySpec(KeyKind.PCKEY, "Del"),
        ),
        listOf(
            KeySpec(KeyKind.PCKEY, "Ctrl", weight = 1.6f),
            KeySpec(KeyKind.PCKEY, "Alt", weight = 1.6f),
            KeySpec(KeyKind.BACKSPACE, weight = 1.3f),
        ),
        bottomRow(KeySpec(KeyKind.MODE, "ABC", weight = 1.5f)),
    )

/**
 * Digits carry no corner label; this row is shared by the letter and symbol layers.
 */
private fun numberRow() = "1234567890".map { KeySpec(KeyKind.CHAR, it.toString()) }

/** Zip letters with the corner label printed on each key. */
private fun row(
    letters: String,
    corners: List<String>,
) = letters.mapIndexed { i, ch -> KeySpec(KeyKind.CHAR, ch.toString(), corners[i]) }

/**
 * Each character becomes a plain weight-1 key with no corner.
 */
private fun symbols(chars: String) = chars.map { KeySpec(KeyKind.CHAR, it.toString()) }

/** Shared bottom row: `[mode] , ␣ . ⏎`. */
private fun bottomRow(mode: KeySpec) =
    listOf(
        mode,
        KeySpec(KeyKind.CHAR, ",", weight = 1f),
        KeySpec(KeyKind.SPACE, weight = 5f),
        KeySpec(KeyKind.CHAR, ".", weight = 1f),
        KeySpec(KeyKind.ENTER, weight = 1.5f),
    )
