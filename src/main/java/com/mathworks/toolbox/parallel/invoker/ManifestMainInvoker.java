package com.mathworks.toolbox.parallel.invoker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.jar.JarInputStream;

public class ManifestMainInvoker {

    /**
     * Utility class so everything is static
     */
    private ManifestMainInvoker() {
    }

    /**
     * Invokes the main method of the class specified in the first argument. All
     * remaining arguments are passed on to the called main method.
     * @param args
     *          the first argument is the name of the class whose main method
     *          is called. All remaining arguments are passed to that main method.
     */
    public static void main(String[] args){
        //do not require the called class to extend anything, but specify that
        //it has a main method

        if (args == null || args.length == 0){
            System.err.println("No class provided to call the main method on.");
            // Exiting here stops the JVM, so the code below never reads args[0] from an empty or
            // null array.
            System.exit(1);
        }

        //get the class name
        final String className = args[0];
        Class mainClass = null;

        try{
            mainClass = Class.forName(className);
        }catch(ClassNotFoundException ex){
            System.err.println("Unable to find the class " + className);
            // After any exit, mainClass and mainMethod are never used while still null.
            System.exit(1);
        }

        //get its main method
        Method mainMethod = null;

        try{
            // getMethod finds only a public main taking exactly one String[]. A public main
            // inherited from a superclass also matches.
            mainMethod = mainClass.getMethod("main", new Class[]{String[].class});
        }catch(NoSuchMethodException ex){
            System.err.println("No main method in class " + className);
            System.exit(1);
        }

        //ensure that any included libraries in the manifest are added to the
        //environment's classpath
        updateClassPathEnvironment();

        //get the arguments to pass on to the main method we will be invoking
        String[] mainArgs = new String[0];

        if (args.length > 1){
            mainArgs = Arrays.copyOfRange(args, 1, args.length);
        }

        //do the invocation and report any errors on System.err
        try{
            // The cast to Object makes the array the single String[] argument of main rather than
            // a list of separate varargs. The receiver is null because main is static.
            mainMethod.invoke(null, (Object) mainArgs);
        }catch(IllegalAccessException iae){
            System.err.println("Error while trying to call main method");
            System.exit(1);
        }catch(InvocationTargetException ite){
            Throwable cause = ite.getCause();
            // A failing static initializer wraps its exception in an ExceptionInInitializerError,
            // so unwrap one more level to report the real cause.
            if (cause instanceof ExceptionInInitializerError){
                cause = cause.getCause();
            }
            

            // An InvocationTargetException may carry no cause, so fall back to the generic
            // message.
            if (cause == null){
                System.err.println("Error while trying to call main method");
            }else{
                System.err.println(cause.getLocalizedMessage());
            }
            System.exit(1);
        }
    }

    /**
     * Parses the java jar manifest to find any additional locations where
     * there may be included libraries and sets the classpath system property
     * to those locations.
     */
    private static void updateClassPathEnvironment(){
        //get the class path system property
        final String classPath = System.getProperty("java.class.path");
        //open up a stream to the jar
        JarInputStream jarStream = null;

        try{
            // The whole class path value is opened as one jar file. This only works when the class
            // path names a single jar, as with java -jar, whose manifest is then read.
            jarStream = new JarInputStream(new FileInputStream(classPath));
            //set the classpath to the libraries listed in the manifest
            System.setProperty("java.class.path", jarStream.getManifest()
                    .getMainAttributes().getValue("Class-Path").replaceAll(" ", File.pathSeparator));
        }catch(IOException ex){
            System.err.println("Unable to create jar input stream for " + classPath);
            System.exit(1);
        }finally{
            // A failure to close the jar also ends the program with status 1.
            try{
                if (jarStream != null){
                    jarStream.close();
                }
            }catch(IOException ex){
                System.err.println("Unable to close jar input stream for " + classPath);
                System.exit(1);
            }

        }
    }
}
