/*
 * Shows a scrollable catalog screen: a translated header above a grid of product cards, each built
 * from translated strings and a bundled drawable. OurDevicesScreen reads the theme flag once and
 * passes the Boolean down through every composable below, so all colors come from `DS` with that
 * parameter. eclerkMProducts resolves the texts and assembles the card list. ProductCatalog picks
 * a card width from the available width and wraps the cards in a FlowRow. Each ProductCard is a
 * fixed-height column whose divider and note sit at the bottom.
 */
package com.garvimex

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.Radius

import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.product_eclerk_m_2pt_g2_120_b_k
import norvonix.common.generated.resources.product_eclerk_m_2pt_hp
import norvonix.common.generated.resources.product_eclerk_m_2pt_site
import norvonix.common.generated.resources.product_eclerk_m_cryo
import norvonix.common.generated.resources.product_eclerk_m_k_hp
import norvonix.common.generated.resources.product_eclerk_m_pt_hp
import norvonix.common.generated.resources.product_eclerk_m_refrigerator_kit
import norvonix.common.generated.resources.product_eclerk_m_rht
import norvonix.common.generated.resources.product_eclerk_m_rhtp
import norvonix.common.generated.resources.product_eclerk_m_t_site

import org.jetbrains.compose.resources.painterResource

/**
 * The whole screen is one vertically scrolling Column rather than a lazy list, so every card is
 * composed and measured at once. The FlowRow inside gets unbounded height and grows to fit all its
 * rows.
 */
@Composable
fun OurDevicesScreen() {
    // The theme value is read here only; the children get it as a plain parameter and never read
    // `LocalThemeIsDark` themselves.
    val isDark = LocalThemeIsDark.current.value
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        CatalogHeader(isDark = isDark)
        // The product list is built inline and not remembered, so it is rebuilt, including every
        // `t(...)` lookup, each time this Column recomposes.
        ProductCatalog(products = eclerkMProducts(), isDark = isDark)
        // With the 18dp spacing of the parent Column, this leaves 18 + 8 = 26dp of blank space
        // below the last row of cards.
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Stacks the translated screen title and intro paragraph with 6dp between them. The title uses the
 * primary text color and the intro uses the muted color.
 */
@Composable
private fun CatalogHeader(isDark: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(
            text = t(TrKey.NAV_OUR_DEVICES),
            style = MaterialTheme.typography.headlineSmall,
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = t(TrKey.OUR_DEVICES_CATALOG_INTRO),
            style = MaterialTheme.typography.bodyMedium,
            color = DS.textMuted(isDark),
            lineHeight = 22.sp
        )
    }
}

/**
 * Gives every card the same width, chosen from the measured width of this box, and lets FlowRow
 * wrap them into rows.
 */
@Composable
private fun ProductCatalog(products: List<ProductCardData>, isDark: Boolean) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Worked values: at 1400dp each card is 348dp; three cards plus two 12dp gaps take 1068dp
        // and a fourth would need 1428dp, so rows hold three. At 1100dp cards are 332dp and three
        // fit in 1020dp. At 900dp each card is (900 - 12) / 2 = 444dp, so two cards plus one gap
        // fill exactly 900dp. Below 720dp one card fills the whole row.
        val cardWidth = when {
            maxWidth >= 1320.dp -> 348.dp
            maxWidth >= 1080.dp -> 332.dp
            // The 12dp subtracted here must equal the FlowRow horizontal spacing below. If the
            // spacing grows, two half-width cards no longer fit and the layout drops to one
            // column.
            maxWidth >= 720.dp -> (maxWidth - 12.dp) / 2
            else -> maxWidth
        }

        // A card that would overflow the current line starts a new line, and rows are 12dp apart.
        // At the fixed widths the leftover space stays at the end of each row.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            products.forEach { product ->
                ProductCard(
                    product = product,
                    isDark = isDark,
                    modifier = Modifier.width(cardWidth)
                )
            }
        }
    }
}

/**
 * The caller's modifier, which carries the width, comes first and the fixed 418dp height follows
 * it. Every card therefore has the same size, and cards in a row line up whatever their text
 * length.
 */
@Composable
private fun ProductCard(
    product: ProductCardData,
    isDark: Boolean,
    modifier: Modifier = Modifier
) {
    // Modifier order matters here. Clipping comes before the background, so the fill follows the
    // card shape. The border uses the same shape. Padding comes last, so the content sits 16dp
    // inside the border.
    Column(
        modifier = modifier
            .height(418.dp)
            .clip(Radius.cardShape)
            .background(DS.surface(isDark))
            .border(1.dp, DS.border(isDark), Radius.cardShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The image area is a fixed 160dp high. ContentScale.Fit scales each drawable to fit
        // inside it while keeping its aspect ratio.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp),
            contentAlignment = Alignment.Center
        ) {
            // A null contentDescription marks the image as decorative for accessibility services;
            // the title is the card's only label.
            Image(
                painter = painterResource(product.imageRes),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }

        // Title, description and note are each limited to two lines with an ellipsis. This keeps
        // the text within the fixed card height.
        Text(
            text = product.title,
            style = MaterialTheme.typography.titleMedium,
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.Bold,
            lineHeight = 21.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )

        Text(
            text = product.description,
            style = MaterialTheme.typography.bodySmall,
            color = DS.textMuted(isDark),
            lineHeight = 18.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )

        SubtleDivider(isDark = isDark)

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // One SpecLine is drawn per entry, 5dp apart; every card built in this file has four.
            product.specs.forEach { spec ->
                SpecLine(spec = spec, isDark = isDark)
            }
        }

        // The weighted spacer takes whatever height is left in the 418dp column, which pushes the
        // second divider and the note to the bottom edge. If the content above is taller than the
        // card, the spacer gets no height and the overflow is cut off by the clip.
        Spacer(Modifier.weight(1f))
        SubtleDivider(isDark = isDark)

        Text(
            text = product.note,
            style = MaterialTheme.typography.labelSmall,
            color = DS.textMuted(isDark),
            lineHeight = 15.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Draws a full-width 1dp bar in the same border color as the card outline.
 */
@Composable
private fun SubtleDivider(isDark: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(DS.border(isDark))
    )
}

/**
 * Lays out a label and value side by side. The label is fixed at 76dp on one line, and the value
 * takes the rest of the width via weight and may wrap to two lines. Top alignment keeps the label
 * level with the first line of a wrapped value.
 */
@Composable
private fun SpecLine(spec: ProductSpec, isDark: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = spec.label,
            style = MaterialTheme.typography.labelSmall,
            color = DS.textMuted(isDark),
            lineHeight = 16.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.width(76.dp)
        )
        Text(
            text = spec.value,
            style = MaterialTheme.typography.labelSmall,
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.SemiBold,
            lineHeight = 16.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Resolves each shared string once into locals, then builds eleven cards that reuse them. Many
 * cards share the same channel, range, memory and accuracy values.
 */
@Composable
private fun eclerkMProducts(): List<ProductCardData> {
    // These four are the spec labels. Every card uses them in the same order: channels, range,
    // memory, accuracy.
    val channels = t(TrKey.OUR_DEVICES_SPEC_CHANNELS)
    val range = t(TrKey.OUR_DEVICES_SPEC_RANGE)
    val memory = t(TrKey.OUR_DEVICES_SPEC_MEMORY)
    val accuracy = t(TrKey.OUR_DEVICES_SPEC_ACCURACY)
    // Note texts shown at the bottom of a card; most cards use `paramsTemp`.
    val paramsTemp = t(TrKey.OUR_DEVICES_PARAMS_TEMP)
    val paramsTempHum = t(TrKey.OUR_DEVICES_PARAMS_TEMP_HUM)
    val paramsTempGauge = t(TrKey.OUR_DEVICES_PARAMS_TEMP_GAUGE)
    val paramsTempHumAtm = t(TrKey.OUR_DEVICES_PARAMS_TEMP_HUM_ATM)
    // Spec values; each is paired with one of the four labels above inside a ProductSpec.
    val ch1 = t(TrKey.OUR_DEVICES_VAL_CH_1)
    val ch2 = t(TrKey.OUR_DEVICES_VAL_CH_2)
    val ch3 = t(TrKey.OUR_DEVICES_VAL_CH_3)
    val ch12 = t(TrKey.OUR_DEVICES_VAL_CH_1_2)
    val rangeT = t(TrKey.OUR_DEVICES_VAL_RANGE_T)
    val rangeRht = t(TrKey.OUR_DEVICES_VAL_RANGE_RHT)
    val range2Pt = t(TrKey.OUR_DEVICES_VAL_RANGE_2PT)
    val rangeK = t(TrKey.OUR_DEVICES_VAL_RANGE_K)
    val rangeCryo = t(TrKey.OUR_DEVICES_VAL_RANGE_CRYO)
    val rangePtHp = t(TrKey.OUR_DEVICES_VAL_RANGE_PT_HP)
    val rangeRhtp = t(TrKey.OUR_DEVICES_VAL_RANGE_RHTP)
    val mem520k = t(TrKey.OUR_DEVICES_VAL_MEM_520K)
    val mem260kCh = t(TrKey.OUR_DEVICES_VAL_MEM_260K_CH)
    val mem500k = t(TrKey.OUR_DEVICES_VAL_MEM_500K)
    val mem170kCh = t(TrKey.OUR_DEVICES_VAL_MEM_170K_CH)
    val accT = t(TrKey.OUR_DEVICES_VAL_ACC_T)
    val accRht = t(TrKey.OUR_DEVICES_VAL_ACC_RHT)
    val acc2PtFrom = t(TrKey.OUR_DEVICES_VAL_ACC_2PT_FROM)
    val accK = t(TrKey.OUR_DEVICES_VAL_ACC_K)
    val acc2Pt = t(TrKey.OUR_DEVICES_VAL_ACC_2PT)
    val accPtHp = t(TrKey.OUR_DEVICES_VAL_ACC_PT_HP)
    val accRhtp = t(TrKey.OUR_DEVICES_VAL_ACC_RHTP)
    val accCryo = t(TrKey.OUR_DEVICES_VAL_ACC_CRYO)

    // The list order is the on-screen order in the FlowRow, filled left to right and then row by
    // row. The 2PT and K cards point to the same drawable.
    return listOf(
        ProductCardData(
            title = t(TrKey.OUR_DEVICES_TITLE_T),
            description = t(TrKey.OUR_DEVICES_DESC_T),
            specs = listOf(
                ProductSpec(channels, ch1),
                ProductSpec(range, rangeT),
                ProductSpec(memory, mem520k),
                ProductSpec(accuracy, accT)
            ),
            note = paramsTemp,
            imageRes = Res.drawable.product_eclerk_m_t_site
        ),
        ProductCardData(
            title = t(TrKey.OUR_DEVICES_TITLE_RHT),
            description = t(TrKey.OUR_DEVICES_DESC_RHT),
            specs = listOf(
                ProductSpec(channels, ch2),
                ProductSpec(range, rangeRht),
                ProductSpec(memory, mem260kCh),
                ProductSpec(accuracy, accRht)
            ),
            note = paramsTempHum,
            imageRes = Res.drawable.product_eclerk_m_rht
        ),
        ProductCardData(
            title = t(TrKey.OUR_DEVICES_TITLE_2PT),
            description = t(TrKey.OUR_DEVICES_DESC_2PT),
            specs = listOf(
                ProductSpec(channels, ch2),
                ProductSpec(range, range2Pt),
                ProductSpec(memory, mem260kCh),
                ProductSpec(accuracy, acc2PtFrom)
            ),
            note = paramsTemp,
            imageRes = Res.drawable.product_eclerk_m_2pt_site
        ),
        ProductCardData(
            title = t(TrKey.OUR_DEVICES_TITLE_K),
            description = t(TrKey.OUR_DEVICES_DESC_K),
            specs = listOf(
                ProductSpec(channels, ch2),
                ProductSpec(range, rangeK),
                ProductSpec(memory, mem260kCh),
                ProductSpec(accuracy, accK)
            ),
            note = paramsTemp,
            imageRes = Res.drawable.product_eclerk_m_2pt_site
        ),
        ProductCardData(
            title = t(TrKey.OUR_DEVICES_TITLE_2PT_G2),
            description = t(TrKey.OUR_DEVICES_DESC_2PT_G2),
            specs = listOf(
                ProductSpec(channels, ch2),
                ProductSpec(range, range2Pt),
                ProductSpec(memory, mem260kCh),
                ProductSpec(accuracy, acc2Pt)
            ),
            note = paramsTemp,
            imageRes = Res.drawable.product_eclerk_m_2pt_g2_120_b_k
        ),
        ProductCardData(
            title = t(TrKey.OUR_DEVICES_TITLE_2PT_HP),
            description = t(TrKey.OUR_DEVICES_DESC_2PT_HP),
            specs = listOf(
                ProductSpec(channels, ch12),
                ProductSpec(range, range2Pt),
                ProductSpec(memory, mem500k),
                ProductSpec(accuracy, acc2Pt)
            ),
            note = paramsTemp,
            imageRes = Res.drawable.product_eclerk_m_2pt_hp
        ),
        ProductCardData(
            title = t(TrKey.OUR_DEVICES_TITLE_KIT),
            description = t(TrKey.OUR_DEVICES_DESC_KIT),
            specs = listOf(
                ProductSpec(channels, ch12),
                ProductSpec(range, range2Pt),
                ProductSpec(memory, mem500k),
                ProductSpec(accuracy, acc2Pt)
            ),
            note = paramsTemp,
            imageRes = Res.drawable.product_eclerk_m_refrigerator_kit
        ),
        ProductCardData(
            title = t(TrKey.OUR_DEVICES_TITLE_K_HP),
            description = t(TrKey.OUR_DEVICES_DESC_K_HP),
            specs = listOf(
                ProductSpec(channels, ch2),
                ProductSpec(range, rangeK),
                ProductSpec(memory, mem260kCh),
                ProductSpec(accuracy, accK)
            ),
            note = paramsTemp,
            imageRes = Res.drawable.product_eclerk_m_k_hp
        ),
        ProductCardData(
            title = t(TrKey.OUR_DEVICES_TITLE_PT_HP),
            description = t(TrKey.OUR_DEVICES_DESC_PT_HP),
            specs = listOf(
                ProductSpec(channels, ch2),
                ProductSpec(range, rangePtHp),
                ProductSpec(memory, mem260kCh),
                ProductSpec(accuracy, accPtHp)
            ),
            note = paramsTempGauge,
            imageRes = Res.drawable.product_eclerk_m_pt_hp
        ),
        ProductCardData(
            title = t(TrKey.OUR_DEVICES_TITLE_RHTP),
            description = t(TrKey.OUR_DEVICES_DESC_RHTP),
            specs = listOf(
                ProductSpec(channels, ch3),
                ProductSpec(range, rangeRhtp),
                ProductSpec(memory, mem170kCh),
                ProductSpec(accuracy, accRhtp)
            ),
            note = paramsTempHumAtm,
            imageRes = Res.drawable.product_eclerk_m_rhtp
        ),
        ProductCardData(
            title = t(TrKey.OUR_DEVICES_TITLE_CRYO),
            description = t(TrKey.OUR_DEVICES_DESC_CRYO),
            specs = listOf(
                ProductSpec(channels, ch2),
                ProductSpec(range, rangeCryo),
                ProductSpec(memory, mem260kCh),
                ProductSpec(accuracy, accCryo)
            ),
            note = paramsTemp,
            imageRes = Res.drawable.product_eclerk_m_cryo
        )
    )
}
