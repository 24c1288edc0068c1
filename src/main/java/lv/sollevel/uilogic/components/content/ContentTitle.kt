/*
 * Lays out a screen heading as a full-width column: an optional title, then an optional subtitle 8
 * dp below it, with 16 dp of space under the column either way.
 */
package lv.sollevel.uilogic.components.content

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * A screen's title and the subtitle below it; a null text leaves its line out.
 */
@Composable
fun ContentTitle(
    modifier: Modifier = Modifier,
    title: String? = null,
    titleStyle: TextStyle = MaterialTheme.typography.headlineSmall,
    subtitle: String? = null,
    subtitleStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    subtitleMaxLines: Int = Int.MAX_VALUE,
) {
    // The 16 dp bottom padding stays even when both texts are null, which leaves an empty 16 dp
    // gap.
    Column(modifier = modifier.fillMaxWidth().padding(bottom = 16.dp)) {
        title?.let { Text(text = it, style = titleStyle) }
        subtitle?.let {
            // The subtitle keeps its 8 dp top padding even without a title. Lines beyond
            // subtitleMaxLines are cut with an ellipsis, and the default Int.MAX_VALUE never cuts.
            Text(
                text = it,
                style = subtitleStyle,
                maxLines = subtitleMaxLines,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}
