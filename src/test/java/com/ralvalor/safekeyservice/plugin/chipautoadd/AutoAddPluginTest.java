/*
 * Checks that applying AutoAddPlugin to a mocked project looks up the AppExtension and registers
 * on it exactly one transform, of type AutoAddTransform and named AarMultiChipPlugin.
 */
package com.ralvalor.safekeyservice.plugin.chipautoadd;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.android.build.api.transform.Transform;
import com.android.build.gradle.AppExtension;

import org.gradle.api.Project;
import org.gradle.api.plugins.ExtensionContainer;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class AutoAddPluginTest {

    @Test
    public void applyRegistersTheTransformOnTheAppExtension() {
        Project project = mock(Project.class);
        ExtensionContainer extensions = mock(ExtensionContainer.class);
        AppExtension android = mock(AppExtension.class);
        when(project.getExtensions()).thenReturn(extensions);
        // Only findByType is stubbed, so the plugin has to fetch the extension by type; any other
        // lookup on the mock returns null.
        when(extensions.findByType(AppExtension.class)).thenReturn(android);

        new AutoAddPlugin().apply(project);

        ArgumentCaptor<Transform> transform = ArgumentCaptor.forClass(Transform.class);
        // verify expects exactly one call by default, so registering twice or not at all fails the
        // test.
        verify(android).registerTransform(transform.capture());
        assertEquals(AutoAddTransform.class, transform.getValue().getClass());
        assertEquals("AarMultiChipPlugin", transform.getValue().getName());
    }
}
