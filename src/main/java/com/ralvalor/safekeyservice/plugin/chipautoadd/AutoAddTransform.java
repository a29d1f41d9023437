/*
 * Android build transform that passes every class directory and jar of the project, its
 * subprojects and external libraries through one shared ForInject, which copies each to its output
 * while collecting annotated classes and the binder class. ForInject.doFinally runs only after all
 * inputs are scanned, so it can write the complete class list into the binder. Each directory and
 * jar gets its output location from the invocation's output provider.
 */
package com.ralvalor.safekeyservice.plugin.chipautoadd;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.internal.pipeline.TransformManager;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.gradle.api.Project;

public class AutoAddTransform extends Transform {
    Project project = null;
    AutoAddTransform(Project project) {
        this.project = project;
    }

    @Override
    public String getName() {
        return "AarMultiChipPlugin";
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS;
    }

    @Override
    public Set<? super QualifiedContent.Scope> getScopes() {
        HashSet<QualifiedContent.Scope> scopes = new HashSet<>();
        scopes.add(QualifiedContent.Scope.PROJECT);
        scopes.add(QualifiedContent.Scope.SUB_PROJECTS);
        scopes.add(QualifiedContent.Scope.EXTERNAL_LIBRARIES);
        return scopes;
    }

    @Override
    public boolean isIncremental() {
        return false;
    }

    @Override
    public void transform(TransformInvocation transformInvocation) throws TransformException, InterruptedException, IOException {
        // One instance per run holds the state shared by both loops and by doFinally.
        ForInject forInject = new ForInject();
        for (TransformInput input : transformInvocation.getInputs()) {
            transformSrc(transformInvocation, input, forInject);
            transformJar(transformInvocation, input, forInject);
        }

        forInject.doFinally();
    }

    private void transformSrc(TransformInvocation transformInvocation, TransformInput input, ForInject forInject) {
        for (DirectoryInput directoryInput : input.getDirectoryInputs()) {
            File outputDirFile = transformInvocation.getOutputProvider().getContentLocation(directoryInput.getName(),
                    directoryInput.getContentTypes(),
                    directoryInput.getScopes(),
                    Format.DIRECTORY);

            String inputFilePath = directoryInput.getFile().getAbsolutePath();
            String outputFilePath = outputDirFile.getAbsolutePath();
            forInject.injectDir(inputFilePath, outputFilePath);
        }
    }

    private void transformJar(TransformInvocation transformInvocation, TransformInput input, ForInject forInject) {
        for (JarInput jarInput : input.getJarInputs()) {
            File outputFile = transformInvocation.getOutputProvider().getContentLocation(jarInput.getName(),
                    jarInput.getContentTypes(),
                    jarInput.getScopes(),
                    Format.JAR);

            forInject.injectJar(jarInput.getFile(), outputFile);
            try {
                // This copy also makes sure the output jar exists as a file when doFinally checks
                // it and repacks the binder's jar.
                FileUtils.copyFile(jarInput.getFile(), outputFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
