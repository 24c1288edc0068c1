package lv.sollevel.resourceslogic.provider

import android.content.Context
import androidx.annotation.StringRes

/**
 * Reads the app's resources for code that has no Context of its own.
 */
class ResourceProvider(private val context: Context) {

    fun getString(@StringRes resId: Int, vararg formatArgs: Any): String =
        context.getString(resId, *formatArgs)

    fun provideContext(): Context = context
}
