package com.t4l.transition;

import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

/**
Maps each animation provided by the plug-ins to the TransitionRenderer plug-in
that can paint that transition.

 */
public class TransitionManager {
    /**
    Maps a String instance of the animation kind (e.g. "Random", "Funnel Out") to
    a TransitionRenderer instance, which can paint that transition.
     */
    static Hashtable map = new Hashtable();

    /**
    The classes already tried by loadClasses(), so that they aren't tried again.
     */
    private static Vector previouslyTriedClasses;

    static {
        //Make sure the built-in renderers are added before this class is used.
        initialize();
    }

    /**
    Whether the built-in transition renderers were added to the global hash table.
    This is reset after the static initializer ran initialize().
     */
    private static boolean added = false;

    /**
     * Serializes every call into a renderer's paint, prepare and finish methods, so that only one
     * renderer call runs at a time across all threads and all renderers.
     */
    private static Object transitionLock = new Object();

    /**
    Gets the names of every available transition, regardless of its estimated
    performance.
     */
    public static String[] getNames(boolean includeRandomTransition) {
        // Passing all three performance levels means no transition is filtered out by speed; only
        // the random-transition and raster flags still narrow the list.
        return getNames(includeRandomTransition, true, new int[]{
                TransitionRenderer.FAST, TransitionRenderer.MEDIUM, TransitionRenderer.SLOW});
    }

    /**
    Gets the names of every available transition.
    <P>
    Each transition has an estimated performance ranking.  Only transitions
    whose estimated performance is listed in performances are included.
     */
    public static String[] getNames(boolean includeRandomTransition,
            boolean includeRasterTransitions, int[] performances) {
        // The TreeSet copies the keys, so the result comes out in natural String order, which is
        // case-sensitive, and a concurrent addTransitionRenderer cannot disturb the iteration.
        TreeSet s = new TreeSet(map.keySet());
        // Alphabetize the results in the combo box.
        Iterator i = s.iterator();
        Vector finalNames = new Vector();

        while (i.hasNext()) {
            String temp = (String) i.next();
            TransitionRenderer t = (TransitionRenderer) map.get(temp);
            // A renderer may list more names than the map assigns to it, because an earlier
            // renderer can own the same name. The name loop below only confirms that temp is one
            // of this renderer's names.
            String[] optionalNames = t.getNames(includeRasterTransitions);

            for (int a = 0; a < optionalNames.length; a++) {
                boolean validName = false;

                // The match ignores case, so one key may match several of this renderer's names.
                // Each match adds temp again, so the result can hold duplicates.
                if (optionalNames[a].equalsIgnoreCase(temp)) {
                    // Performance is always asked with null options, so a transition is ranked by
                    // its default behavior even if some of its options are slower.
                    int performance = t.getEstimatedPerformance(temp, null);

                    for (int speed = 0; speed < performances.length; speed++) {
                        if (performances[speed] == performance) {
                            if (!includeRandomTransition) {
                                Class r = t.getClass();
                                Class tran = null;

                                // The RandomTransition class is looked up once and cached in
                                // randomTransitionClass, so later calls only compare Class
                                // objects.
                                if (randomTransitionClass == null) {
                                    try {
                                        tran = Class.forName(
                                                "com.t4l.transition.RandomTransition");
                                    } catch (ClassNotFoundException cnfe) {
                                        // A missing RandomTransition class is treated as a broken
                                        // installation, not a recoverable condition.
                                        throw new NoClassDefFoundError(cnfe.getMessage());
                                    }

                                    randomTransitionClass = tran;
                                } else
                                    tran = randomTransitionClass;

                                // Classes are compared exactly, so a subclass of RandomTransition
                                // still counts as a different renderer and is kept.
                                if (!r.equals(tran))
                                    validName = true;
                            } else
                                validName = true;
                        }
                    }

                    if (validName)
                        finalNames.add(temp);
                }
            }
        }

        // An empty map, or a performances array that is empty, gives an empty array rather than
        // null.
        return (String[]) finalNames.toArray(new String[finalNames.size()]);
    }

    static Class randomTransitionClass;

    /**
    Ensures that it was properly initialized.
     */
    public static void initialize() {
        // Calls after the first one return at once. Because this check-then-set is not
        // synchronized, two threads calling it together could both register the renderers.
        if (added == false) {
            added = true;

            // Each built-in renderer is registered in its own try block, so one that fails to
            // construct does not stop the ones after it. Registration order decides which renderer
            // owns a shared name.
            try {
                addTransitionRenderer(new BasicTransitions());
                System.out.println("Basic transitions added successfully.");
            } catch (Throwable t) {
                //Ignore this exception.
            }

            try {
                addTransitionRenderer(new DefaultTransitions());
                System.out.println("Default transitions added successfully.");
            } catch (Throwable t) {
                ErrorManager.println(t);
            }

            try {
                addTransitionRenderer(new TiledShapeTransitions());
                System.out.println("Tiled shape transitions added successfully.");
            } catch (Throwable t) {
                ErrorManager.println(t);
            }

            try {
                addTransitionRenderer(new BarsTransitions());
                System.out.println("Bar transitions added successfully.");
            } catch (Throwable t) {
                ErrorManager.println(t);
            }

            try {
                // RandomTransition is registered after the concrete renderers, so any name it
                // shares with them stays with the earlier renderer.
                addTransitionRenderer(new RandomTransition());
                System.out.println("Random transition added successfully.");
            } catch (Throwable t) {
                ErrorManager.println(t);
            }

            try {
                addTransitionRenderer(new KenBurnsTransition());
                System.out.println("Ken Burns transition added successfully.");
            } catch (Throwable t) {
                ErrorManager.println(t);
            }
        }
    }

    /**
    Associates the optionalNames of a specific transition renderer to the
    transition renderer itself.
     */
    public static void addTransitionRenderer(TransitionRenderer r) {
        // If getNames throws, the renderer is simply not registered, because the loop below runs
        // over an empty array.
        String[] optionalNames = new String[0];

        try {
            optionalNames = r.getNames(true);
        } catch (Throwable t) {
            System.err.println(
                    "An error occurred while getting the names of the supported transitions:");
            ErrorManager.println(t);
        }

        // Names are matched case-sensitively here, so names that differ only in case can map to
        // different renderers.
        for (int c = 0; c < optionalNames.length; c++) {
            // The first TransitionRenderer registered for a name keeps it.
            if (map.containsKey(optionalNames[c]) == false)
                map.put(optionalNames[c], r);
        }
    }

    /**
    Loads the given classes into the map.
     */
    public static void loadClasses(Class[] classes) {
        // The list is created lazily. If the first call passes an empty array, the list stays
        // null, and a later non-empty call still creates it before the loop uses it.
        if ((previouslyTriedClasses == null) && (classes.length > 0))
            previouslyTriedClasses = new Vector();

        for (int a = 0; a < classes.length; a++) {
            if (!previouslyTriedClasses.contains(classes[a])) {
                // If this was a previously tried class, don't try it again.
                boolean success = false;
                // The class is marked as tried before it is instantiated, so a class that fails
                // both ways is never tried again.
                previouslyTriedClasses.add(classes[a]);

                try {
                    // This needs a public no-argument constructor, and the class must implement
                    // TransitionRenderer; otherwise the cast or the construction throws and the
                    // wrapper below is used instead.
                    addTransitionRenderer((TransitionRenderer) classes[a].newInstance());
                    success = true;
                } catch (Throwable t) {
                }

                try {
                    if (!success) {
                        // Fall back to wrapping the class.
                        TransitionRenderer r = new ForcedTransitionRenderer(
                                classes[a]);
                        // Errors from the fallback are swallowed as well, so loadClasses never
                        // reports which classes could not be used.
                        addTransitionRenderer(r);
                    }
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
    Gets the options that are available for this particular transition.  A null
    or empty string array indicates that there weren't any options for this
    transition.
     */
    public static String[] getOptions(String name) {
        if (name == null)
            throw new NullPointerException("No transition name was provided.");

        // Calling this here means the built-in renderers are registered before the lookup.
        initialize();

        TransitionRenderer r = (TransitionRenderer) map.get(name);

        if (r == null)
            throw new RuntimeException(new StringBuffer(
                    "No TransitionRenderer was found that supported \"").append(
                    name).append("\".").toString());

        String[] options = new String[0];

        try {
            // A renderer that throws is logged, and the caller gets an empty array. A renderer may
            // also return null, which is passed through unchanged.
            options = r.getOptions(name);
        } catch (Throwable t) {
            System.err.println(new StringBuffer(
                    "An error occurred while getting the options for the transition \"").append(
                    name).append("\"").toString());
            ErrorManager.println(t);
        }

        return options;
    }

    /**
    Repaints an image with a smooth transition effect between two BufferedImages
    at a time, img1 and img2.

    @param part The progress of the animation, i.e. it represents what percentage
    of the way it is between oldImage and newImage.  This value must be between
    0 and 1, inclusively.
    @param options A String object which represents the type and direction
    of the animation (e.g. "Left", "Right").
    @param entireRect If it is true, then it will paint the entire image,
    regardless of where the clip is located.
    @return The part or area of the image that this method painted during this
    call, or null if no renderer was found.
     */
    public static Rectangle paintTransition(Graphics2D g,
            BufferedImage img1, BufferedImage img2,
            String transitionAndTypeName, String options, float part,
            boolean entireRect) {
        // A name that is not registered, including null, falls through to return null without
        // painting anything.
        TransitionRenderer r = (TransitionRenderer) map.get(transitionAndTypeName);

        if (r == null) {
            if ((r != null) && (r.equals("") == false)) {
                throw new NullPointerException(new StringBuffer(
                        "Didn't retrieve a plug-in to render the \"").append(
                        transitionAndTypeName).append("\" transition.").toString());
            }

            return null;
        }

        Throwable error = null;
        Rectangle returnValue = null;

        // Only the renderer call is inside the lock. Error handling runs after the lock is
        // released, so logging cannot hold up other painters.
        try {
            synchronized (transitionLock) {
                returnValue = r.paintTransition(g, img1, img2,
                        transitionAndTypeName, options, part, entireRect);
            }
        } catch (Throwable t) {
            error = t;
        }

        // Unchecked exceptions and Errors are rethrown as they are. Anything else is logged and
        // wrapped in a RuntimeException, so callers never have to handle checked exceptions.
        if (error != null) {
            if (error instanceof RuntimeException)
                throw (RuntimeException) error;

            if (error instanceof Error)
                throw (Error) error;

            System.err.println(new StringBuffer(
                    "The following error occurred while trying to paint the transition \"").append(
                    transitionAndTypeName).append(" ").append(options).append(
                    "\":").toString());
            ErrorManager.println(error);
            throw new RuntimeException(new StringBuffer(
                    "An error occurred while trying to paint the transition \"").append(
                    transitionAndTypeName).append(" ").append(options).append(
                    "\".  See the error log for details.").toString());
        }

        return returnValue;
    }

    /**
    Repaints an image with a smooth transition effect between two Paintable
    images at a time, img1 and img2.

    @param part The progress of the animation, i.e. it represents what percentage
    of the way it is between oldImage and newImage.  This value must be between
    0 and 1, inclusively.
    @param options A String object which represents the type and direction
    of the animation (e.g. "Left", "Right").
    @param entireRect If it is true, then it will paint the entire image,
    regardless of where the clip is located.
    @return The part or area of the image that this method painted during this
    call, or null if no renderer was found.
     */
    public static Rectangle paintTransition(Graphics2D g,
            Paintable img1, Paintable img2, String transitionAndTypeName,
            String options, float part, boolean entireRect) {
        // Same lookup and error rules as the BufferedImage overload, applied to Paintable sources.
        TransitionRenderer r = (TransitionRenderer) map.get(transitionAndTypeName);

        if (r == null) {
            if ((r != null) && (r.equals("") == false)) {
                throw new NullPointerException(new StringBuffer(
                        "Didn't retrieve a plug-in to render the \"").append(
                        transitionAndTypeName).append("\" transition.").toString());
            }

            return null;
        }

        Throwable error = null;
        Rectangle returnValue = null;

        try {
            synchronized (transitionLock) {
                returnValue = r.paintTransition(g, img1, img2,
                        transitionAndTypeName, options, part, entireRect);
            }
        } catch (Throwable t) {
            error = t;
        }

        if (error != null) {
            if (error instanceof RuntimeException)
                throw (RuntimeException) error;

            if (error instanceof Error)
                throw (Error) error;

            System.err.println(new StringBuffer(
                    "The following error occurred while trying to paint the transition \"").append(
                    transitionAndTypeName).append(" ").append(options).append(
                    "\":").toString());
            ErrorManager.println(error);
            throw new RuntimeException(new StringBuffer(
                    "An error occurred while trying to paint the transition \"").append(
                    transitionAndTypeName).append(" ").append(options).append(
                    "\".  See the error log for details.").toString());
        }

        return returnValue;
    }

    /**
    Prepares a transition to be painted in a steady sequence.
     */
    public static void prepareTransition(String typeName, String options,
            Dimension size) {
        // A null or empty name means no transition, so the call does nothing. Any other unknown
        // name throws.
        TransitionRenderer r = (TransitionRenderer) map.get(typeName);

        if (r == null) {
            if ((typeName != null) && (typeName.equals("") == false)) {
                throw new NullPointerException(new StringBuffer(
                        "Didn't retrieve a plug-in to render the \"").append(
                        typeName).append("\" transition.").toString());
            }

            return; // Nothing happens.
        }

        Throwable error = null;

        try {
            // Preparation uses the same lock as painting, so it cannot interleave with a frame
            // painted by another thread.
            synchronized (transitionLock) {
                r.prepareTransition(typeName, options, size);
            }
        } catch (Throwable t) {
            error = t;
        }

        if (error != null) {
            if (error instanceof RuntimeException)
                throw (RuntimeException) error;

            if (error instanceof Error)
                throw (Error) error;

            System.err.println(new StringBuffer(
                    "The following error occurred while trying to paint the transition \"").append(
                    typeName).append(" ").append(options).append("\":").toString());
            ErrorManager.println(error);
            throw new RuntimeException(new StringBuffer(
                    "An error occurred while trying to paint the transition \"").append(
                    typeName).append(" ").append(options).append(
                    "\".  See the error log for details.").toString());
        }
    }

    /**
    Notifies the transition renderer that it is finished with that steady
    sequence of transitions.
     */
    public static void finishedTransition(String typeName, String options,
            Dimension size) {
        // Same rules as prepareTransition: a null or empty name does nothing, and an unknown name
        // throws.
        TransitionRenderer r = (TransitionRenderer) map.get(typeName);

        if (r == null) {
            if ((typeName != null) && (typeName.equals("") == false)) {
                throw new NullPointerException(new StringBuffer(
                        "Didn't retrieve a plug-in to render the \"").append(
                        typeName).append("\" transition.").toString());
            }

            return; // Nothing happens.
        }

        Throwable error = null;

        try {
            synchronized (transitionLock) {
                r.finishedTransition(typeName, options, size);
            }
        } catch (Throwable t) {
            error = t;
        }

        if (error != null) {
            if (error instanceof RuntimeException)
                throw (RuntimeException) error;

            if (error instanceof Error)
                throw (Error) error;

            System.err.println(new StringBuffer(
                    "The following error occurred while trying to paint the transition \"").append(
                    typeName).append(" ").append(options).append("\":").toString());
            ErrorManager.println(error);
            throw new RuntimeException(new StringBuffer(
                    "An error occurred while trying to paint the transition \"").append(
                    typeName).append(" ").append(options).append(
                    "\".  See the error log for details.").toString());
        }
    }
}
