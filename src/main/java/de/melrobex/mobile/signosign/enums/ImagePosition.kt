/*
 * Vertical placements an image can take: top, center or bottom.
 */
package de.melrobex.mobile.signosign.enums

enum class ImagePosition {
        TOP,
        CENTER,
        BOTTOM
    }
