/*
 * Gradle plugin entry point that hooks class rewriting into an Android app build by registering
 * one AutoAddTransform on the project's Android app extension.
 */
package com.ralvalor.safekeyservice.plugin.chipautoadd;

import com.android.build.gradle.AppExtension;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class AutoAddPlugin implements Plugin<Project>{
    @Override
    public void apply(Project project) {
        System.out.println("========================3");
        System.out.println("apply com.ralvalor.plugin.aarmulitchip.AarMultiChipPlugin!");
        System.out.println("========================3");

        AutoAddTransform transform = new AutoAddTransform (project);
        // Needs the Android application plugin applied first; otherwise findByType returns null
        // and the registration call throws.
        AppExtension android = project.getExtensions().findByType(AppExtension.class);
        android.registerTransform (transform);
    }


}
