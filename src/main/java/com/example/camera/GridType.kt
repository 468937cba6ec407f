/*
 * Kinds of framing grid, with NONE meaning no grid.
 */
package com.example.camera

enum class GridType {
    NONE,
    RULE_OF_THIRDS,
    GOLDEN_RATIO,
    CROSSHAIR
}
