/*
 * Checks that every field of the generated R resolves back to its own type and name.
 */
package ru.welrelia.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class ResourcesTest : AppTest() {
    @Test
    fun everyFieldOfRResolvesToItsTypeAndName() {
        val resources = RuntimeEnvironment.getApplication().resources
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                // R writes dots in style names as underscores, so a style field Theme_App is
                // expected as style/Theme.App.
                val name = field.name.replace('_', if (type.simpleName == "style") '.' else '_')
                assertEquals("ru.welrelia.app:${type.simpleName}/$name", resources.getResourceName(field.getInt(null)))
            }
        }
    }
}
