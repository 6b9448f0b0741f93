package com.drarirel.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import com.drarirel.app.R

/** The app's typeface, every weight the resources hold, upright and italic. */
val jakartaSans = FontFamily(
    Font(R.font.plus_jakarta_sans_regular, FontWeight.Normal),
    Font(R.font.plus_jakarta_sans_italic, FontWeight.Normal, FontStyle.Italic),
    Font(R.font.plus_jakarta_sans_medium, FontWeight.Medium),
    Font(R.font.plus_jakarta_sans_medium_italic, FontWeight.Medium, FontStyle.Italic),
    Font(R.font.plus_jakarta_sans_semibold, FontWeight.SemiBold),
    Font(R.font.plus_jakarta_sans_semibold_italic, FontWeight.SemiBold, FontStyle.Italic),
    Font(R.font.plus_jakarta_sans_bold, FontWeight.Bold),
    Font(R.font.plus_jakarta_sans_bold_italic, FontWeight.Bold, FontStyle.Italic),
    Font(R.font.plus_jakarta_sans_extrabold, FontWeight.ExtraBold),
    Font(R.font.plus_jakarta_sans_extrabold_italic, FontWeight.ExtraBold, FontStyle.Italic),
)

/**
 * Only the family changes. Size, weight, line height and letter spacing stay as Material set them.
 */
private fun TextStyle.inJakarta() = copy(fontFamily = jakartaSans)

/** Material's type scale set in [jakartaSans]. */
val thresholdTypography: Typography = Typography().run {
    // All fifteen slots of the scale are listed. A slot left out here would keep Material's
    // default typeface while the rest use Jakarta.
    copy(
        displayLarge = displayLarge.inJakarta(), displayMedium = displayMedium.inJakarta(), displaySmall = displaySmall.inJakarta(),
        headlineLarge = headlineLarge.inJakarta(), headlineMedium = headlineMedium.inJakarta(), headlineSmall = headlineSmall.inJakarta(),
        titleLarge = titleLarge.inJakarta(), titleMedium = titleMedium.inJakarta(), titleSmall = titleSmall.inJakarta(),
        bodyLarge = bodyLarge.inJakarta(), bodyMedium = bodyMedium.inJakarta(), bodySmall = bodySmall.inJakarta(),
        labelLarge = labelLarge.inJakarta(), labelMedium = labelMedium.inJakarta(), labelSmall = labelSmall.inJakarta(),
    )
}
