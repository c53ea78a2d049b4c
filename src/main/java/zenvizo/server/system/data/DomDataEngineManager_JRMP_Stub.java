/*
 * Acts as a client-side proxy that forwards calls on the DomDataEngineManager and EJBObject
 * interfaces to a remote object, through the RemoteRef handed to its constructor. A static
 * initializer resolves one reflective Method per remote signature. It loads each class by name
 * through loadClass and caches it in a static Class field, so later lookups reuse it, and a
 * missing class or method aborts class initialization. Each public method packs its arguments into
 * an Object array in parameter order, calls ref.invoke with the matching Method and a fixed long
 * value, then casts or unboxes the returned Object. RuntimeException and each declared checked
 * exception pass through unchanged, while any other checked exception is wrapped in
 * UnexpectedException; the only instance state is the inherited reference, so calls need no order.
 */
package zenvizo.server.system.data;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.resource.ResourceException;

import zenvizo.connector.data.MessageQualifier;
import zenvizo.transform.MappletDefinition;
import zenvizo.transform.TransformerDefinition;

/**
 * Being final, no subclass can add or override remote operations. RemoteStub supplies the ref
 * field and serialization, and implementing both interfaces lets one object serve callers of
 * DomDataEngineManager and of EJBObject.
 */
public final class DomDataEngineManager_JRMP_Stub
    extends RemoteStub
    implements DomDataEngineManager, EJBObject {

    /**
     * Remote stubs are serializable through RemoteObject, so this fixed value decides which
     * serialized copies a receiving class accepts; changing it makes copies written with the old
     * value fail to deserialize.
     */
    private static final long serialVersionUID = 2;
    
    //Method objects for generic EJBObject
    private static Method getEJBHomeMethod;
    /**
     * Like every Method field here, this is assigned once inside the static initializer and then
     * only read by the public method of the same signature; all of them are null until class
     * initialization completes.
     */
    private static Method getHandleMethod;
    private static Method getPrimaryKeyMethod;
    private static Method isIdenticalMethod;
    /**
     * This field holds EJBObject's no-argument remove. The two-argument remove(String, String) has
     * its own field, removeEntryMethod, so the two overloads never share a Method.
     */
    private static Method removeMethod;
    
    //Method objects for specific DomDataEngineManager
    private static Method countMappletsMethod;
    /**
     * The Method fields in this group are looked up either on DomDataEngineManager or on
     * DataEngineManager, entry by entry; the interface named for a lookup must expose that exact
     * public signature or initialization fails.
     */
    private static Method countTransformersMethod;
    private static Method displayRecordMethod;
    private static Method getMethod;
    private static Method getAsBytesMethod;
    private static Method getListMethod;
    private static Method getMappletMethod;
    /**
     * This field holds the three-String getMapplet overload, while getMappletMethod holds the
     * one-String form; Java overload resolution on the public methods decides which field a call
     * uses.
     */
    private static Method getMappletWithCategoryMethod;
    private static Method getMappletAsBytesMethod;
    /**
     * This field holds the three-String getMappletAsBytes overload, while getMappletAsBytesMethod
     * is the one-String form.
     */
    private static Method getMappletAsBytesWithKeysMethod;
    private static Method getMappletMappingMethod;
    private static Method getMessageIteratorMethod;
    private static Method getMessageWriterMethod;
    private static Method getResolvedMethod;
    private static Method getResolvedAsBytesMethod;
    private static Method getTransformerMethod;
    /**
     * This field holds the two-String getTransformer overload, while getTransformerMethod is the
     * one-String form.
     */
    private static Method getTransformerWithKeyMethod;
    private static Method getTransformerAsBytesMethod;
    private static Method getTransformerAsBytesWithKeyMethod;
    private static Method listMethod;
    private static Method listAsArrayMethod;
    private static Method listKeysMethod;
    private static Method listKeysAsArrayMethod;
    private static Method listListsMethod;
    private static Method listMappletCategoriesMethod;
    private static Method listMappletCategoriesAsArrayMethod;
    private static Method listMappletKeysMethod;
    private static Method listMappletKeysAsArrayMethod;
    private static Method listMappletMappingsMethod;
    private static Method listMappletsMethod;
    private static Method listMappletsAsArrayMethod;
    private static Method listTransformerMethod;
    private static Method listTransformerAsArrayMethod;
    private static Method listTransformerKeysMethod;
    private static Method listTransformerKeysAsArrayMethod;
    private static Method putMethod;
    /**
     * This field holds the put overload taking String[], String[] and MessageQualifier[]. It is
     * distinct from putMethod, whose parameters are String, String and Object.
     */
    private static Method putArrayMethod;
    private static Method putAsBytesMethod;
    /**
     * This field holds the putAsBytes overload whose first two parameters are String arrays
     * instead of single Strings, followed by the same ten byte arrays.
     */
    private static Method putAsBytesArrayMethod;
    private static Method putFixedValuesMethod;
    private static Method putFixedValuesAsBytesMethod;
    private static Method putListMethod;
    private static Method putMappletMethod;
    /**
     * This field holds the two-parameter putMapplet (String, MappletDefinition); putMappletMethod
     * is the four-parameter form with three Strings first.
     */
    private static Method putMappletShortMethod;
    private static Method putMappletAsBytesMethod;
    /**
     * This field holds the putMappletAsBytes form with one String and ten byte arrays, as opposed
     * to the three-String form in putMappletAsBytesMethod.
     */
    private static Method putMappletAsBytesShortMethod;
    private static Method putMappletMappingMethod;
    private static Method putTransformerMethod;
    /**
     * This field holds the two-parameter putTransformer (String, TransformerDefinition);
     * putTransformerMethod adds a key String in the middle.
     */
    private static Method putTransformerShortMethod;
    private static Method putTransformerAsBytesMethod;
    /**
     * This field holds the putTransformerAsBytes form with one String and ten byte arrays;
     * putTransformerAsBytesMethod carries two Strings before the arrays.
     */
    private static Method putTransformerAsBytesShortMethod;
    /**
     * This field holds remove(String, String) as declared on DataEngineManager, kept apart from
     * the EJBObject remove() held in removeMethod.
     */
    private static Method removeEntryMethod;
    private static Method removeFixedValuesMethod;
    private static Method removeFixedValuesAsBytesMethod;
    private static Method removeKeyMethod;
    private static Method removeListMethod;
    private static Method removeMappletMethod;
    private static Method removeMappletKeyMethod;
    private static Method removeMappletMappingMethod;
    private static Method removeTransformerMethod;
    private static Method removeTransformerKeyMethod;
    private static Method setEnableMethod;
    /**
     * This field holds setEnable(String, boolean); setEnableMethod is the three-parameter form
     * with an extra String between destination and flag.
     */
    private static Method setEnableShortMethod;
    private static Method setEnableMappletMethod;
    private static Method setEnableTransformerMethod;
    private static Method setMessageIteratorMethod;
    private static Method setMessageWriterMethod;

    //Lazily loaded classes used for the method lookups
    static Class domDataEngineManagerClass;
    /**
     * These Class fields start as null and are filled the first time a ternary in the static
     * initializer finds them empty; every later lookup in this class takes the cached branch
     * instead of calling loadClass again.
     */
    static Class stringClass;
    /**
     * This is the interface used for the lookups that resolve on DataEngineManager rather than
     * DomDataEngineManager, such as get, put, list and setEnable.
     */
    static Class dataEngineManagerClass;
    /**
     * This is the target of the five generic lookups: getEJBHome, getHandle, getPrimaryKey,
     * isIdentical and remove.
     */
    static Class ejbObjectClass;
    /**
     * Only the three-argument put uses this, for its Object parameter.
     */
    static Class objectClass;
    /**
     * This field is loaded by the binary name "[Ljava.lang.String;", which is the form
     * Class.forName accepts for String[]. The MessageQualifier array and byte[] fields use the
     * same convention.
     */
    static Class stringArrayClass;
    /**
     * Only putArrayMethod needs this array type.
     */
    static Class messageQualifierArrayClass;
    /**
     * This field appears ten times in every byte-array signature; only the first occurrence during
     * initialization calls loadClass("[B").
     */
    static Class byteArrayClass;
    /**
     * Only the putFixedValues and removeFixedValues signatures use this, for their Properties
     * parameter.
     */
    static Class propertiesClass;
    /**
     * Both putMapplet overloads take this type as their last parameter.
     */
    static Class mappletDefinitionClass;
    /**
     * Both putTransformer overloads take this type as their last parameter.
     */
    static Class transformerDefinitionClass;
    
    static {
        // A single try wraps every lookup, so the first NoSuchMethodException skips all remaining
        // assignments and fails class initialization. A NoClassDefFoundError from loadClass is an
        // Error and is not caught here.
        try {
                        // This is the first use of ejbObjectClass: the ternary finds it null,
                        // loads javax.ejb.EJBObject, stores it and calls getMethod on the result.
                        // The empty Class array selects the no-argument signature.
                        getEJBHomeMethod = 
                (ejbObjectClass != null
		    ? ejbObjectClass 
		    : (ejbObjectClass = loadClass("javax.ejb.EJBObject"))).getMethod(
                        "getEJBHome", new Class[] {});
            // This lookup takes the cached ejbObjectClass branch. getHandle has no parameters, so
            // the empty array is its whole signature.
            getHandleMethod = 
                (ejbObjectClass != null
		    ? ejbObjectClass 
		    : (ejbObjectClass = loadClass("javax.ejb.EJBObject"))).getMethod(
                        "getHandle", new Class[] {});
            // The lookup is resolved on EJBObject again. The matching public method hands back
            // whatever Object the remote call returns, without a cast.
            getPrimaryKeyMethod = 
                (ejbObjectClass != null
		    ? ejbObjectClass 
		    : (ejbObjectClass = loadClass("javax.ejb.EJBObject"))).getMethod(
                        "getPrimaryKey", new Class[] {});
            // The parameter type goes to getMethod as a single varargs Class instead of an array.
            // That type is EJBObject itself, matching isIdentical(EJBObject), and both ternaries
            // read the value cached by the getEJBHome lookup.
            isIdenticalMethod = 
                (ejbObjectClass != null
		    ? ejbObjectClass 
		    : (ejbObjectClass = loadClass("javax.ejb.EJBObject"))).getMethod(
                        "isIdentical", 
                    (ejbObjectClass != null
			? ejbObjectClass 
			: (ejbObjectClass =
			    loadClass("javax.ejb.EJBObject"))));
            // This lookup must find EJBObject's parameterless remove exactly. The String, String
            // remove exists only on DataEngineManager and is resolved separately.
            removeMethod = 
                (ejbObjectClass != null
		    ? ejbObjectClass 
		    : (ejbObjectClass = loadClass("javax.ejb.EJBObject"))).getMethod(
                        "remove", new Class[] {});
                        
                        // This is the first lookup against DomDataEngineManager and the first that
                        // needs java.lang.String, so it loads and caches both classes; all later
                        // String parameters reuse stringClass.
                        countMappletsMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "countMapplets",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This lookup has no parameters and resolves on DomDataEngineManager. The
                        // int result of the remote call reaches the public method boxed as an
                        // Integer.
                        countTransformersMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "countTransformers",
            new Class[] {}
	    );
                        // This is the first lookup on DataEngineManager, which loads and caches
                        // that interface. Class.getMethod on an interface also finds methods
                        // inherited from its superinterfaces.
                        displayRecordMethod = 
                            (dataEngineManagerClass != null
			    ? dataEngineManagerClass 
			    : (dataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DataEngineManager"))
				    ).getMethod(
            "displayRecord",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This get(String, String) lookup resolves on DataEngineManager. The
                        // public get fills the argument array with name and key in the same order
                        // as these two types.
                        getMethod = 
                            (dataEngineManagerClass != null
			    ? dataEngineManagerClass 
			    : (dataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DataEngineManager"))
				    ).getMethod(
            "get",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // The signature has the same two-String shape as get but is looked up on
                        // DomDataEngineManager; the caller casts its result to ByteArray, a type
                        // from this package.
                        getAsBytesMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "getAsBytes",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This lookup has one String parameter. The public getList casts what
                        // comes back to String[].
                        getListMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "getList",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This is the one-String getMapplet. getMethod matches on the exact
                        // parameter list, so the three-String overload below resolves to a
                        // different Method.
                        getMappletMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "getMapplet",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This lookup has three consecutive String parameters. The public overload
                        // sends format, name and key, in that order, into these slots.
                        getMappletWithCategoryMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "getMapplet",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This is the one-String getMappletAsBytes; its result is cast to
                        // ByteArray by the caller.
                        getMappletAsBytesMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "getMappletAsBytes",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This is the three-String getMappletAsBytes, sent format, name and key by
                        // its public counterpart.
                        getMappletAsBytesWithKeysMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "getMappletAsBytes",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This lookup has one String parameter, and the public method casts the
                        // remote result to Object[].
                        getMappletMappingMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "getMappletMapping",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This lookup resolves on DataEngineManager with one String parameter; the
                        // public method receives the destination argument for it.
                        getMessageIteratorMethod = 
                            (dataEngineManagerClass != null
			    ? dataEngineManagerClass 
			    : (dataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DataEngineManager"))
				    ).getMethod(
            "getMessageIterator",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This lookup also resolves on DataEngineManager with a single String, and
                        // its result is cast to String.
                        getMessageWriterMethod = 
                            (dataEngineManagerClass != null
			    ? dataEngineManagerClass 
			    : (dataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DataEngineManager"))
				    ).getMethod(
            "getMessageWriter",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This lookup has two String parameters on DomDataEngineManager. Like get,
                        // its result is returned as a plain Object.
                        getResolvedMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "getResolved",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This is the two-String counterpart of getResolved whose result is cast
                        // to ByteArray.
                        getResolvedAsBytesMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "getResolvedAsBytes",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This is the one-String getTransformer; the two-String overload is
                        // resolved separately just below.
                        getTransformerMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "getTransformer",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This is the two-String getTransformer, sent name and key by the public
                        // overload.
                        getTransformerWithKeyMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "getTransformer",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This is the one-String getTransformerAsBytes, with a ByteArray result.
                        getTransformerAsBytesMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "getTransformerAsBytes",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This is the two-String getTransformerAsBytes, with a ByteArray result.
                        getTransformerAsBytesWithKeyMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "getTransformerAsBytes",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This list lookup resolves on DataEngineManager with one String, and the
                        // caller casts the result to Map.
                        listMethod = 
                            (dataEngineManagerClass != null
			    ? dataEngineManagerClass 
			    : (dataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DataEngineManager"))
				    ).getMethod(
            "list",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This lookup is on DomDataEngineManager with one String; the result
                        // arrives as Object[] rather than the Map returned by list.
                        listAsArrayMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "listAsArray",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This lookup has no parameters and resolves on DataEngineManager; its
                        // result is cast to Map.
                        listKeysMethod = 
                            (dataEngineManagerClass != null
			    ? dataEngineManagerClass 
			    : (dataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DataEngineManager"))
				    ).getMethod(
            "listKeys",
            new Class[] {}
	    );
                        // This lookup has no parameters and resolves on DomDataEngineManager; its
                        // result is cast to Object[].
                        listKeysAsArrayMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "listKeysAsArray",
            new Class[] {}
	    );
                        // This lookup has no parameters, and its result is cast to String[].
                        listListsMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "listLists",
            new Class[] {}
	    );
                        // This lookup has no parameters and a Map result.
                        listMappletCategoriesMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "listMappletCategories",
            new Class[] {}
	    );
                        // This lookup has no parameters and an Object[] result.
                        listMappletCategoriesAsArrayMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "listMappletCategoriesAsArray",
            new Class[] {}
	    );
                        // This lookup has one String parameter and a Map result.
                        listMappletKeysMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "listMappletKeys",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This lookup has one String parameter and an Object[] result.
                        listMappletKeysAsArrayMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "listMappletKeysAsArray",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This lookup has no parameters, and its result is cast to String[].
                        listMappletMappingsMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "listMappletMappings",
            new Class[] {}
	    );
                        // This lookup has two String parameters, filled by the public method with
                        // format and category.
                        listMappletsMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "listMapplets",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This lookup has the same two-String shape as listMapplets, with an
                        // Object[] result instead of a Map.
                        listMappletsAsArrayMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "listMappletsAsArray",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This lookup has one String parameter and a Map result.
                        listTransformerMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "listTransformer",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This lookup has one String parameter and an Object[] result.
                        listTransformerAsArrayMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "listTransformerAsArray",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This lookup has no parameters and a Map result.
                        listTransformerKeysMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "listTransformerKeys",
            new Class[] {}
	    );
                        // This lookup has no parameters and an Object[] result.
                        listTransformerKeysAsArrayMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "listTransformerKeysAsArray",
            new Class[] {}
	    );
                        // This is the first lookup needing java.lang.Object. Since the third
                        // parameter is Object, any value compiles at the call site, and whether it
                        // can be sent is only known when the reference serializes it.
                        putMethod = 
                            (dataEngineManagerClass != null
			    ? dataEngineManagerClass 
			    : (dataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DataEngineManager"))
				    ).getMethod(
            "put",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (objectClass != null
		    ? objectClass
		    : (objectClass = loadClass("java.lang.Object")))
		}
	    );
                        // This is the first use of stringArrayClass and
                        // messageQualifierArrayClass, both loaded by binary array names. The put
                        // name matches putMethod, but the array parameter types select a different
                        // Method.
                        putArrayMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "put",
            new Class[] {
                (stringArrayClass != null
		    ? stringArrayClass
		    : (stringArrayClass = loadClass("[Ljava.lang.String;"))),
                (stringArrayClass != null
		    ? stringArrayClass
		    : (stringArrayClass = loadClass("[Ljava.lang.String;"))),
                (messageQualifierArrayClass != null
		    ? messageQualifierArrayClass
		    : (messageQualifierArrayClass = 
			loadClass("[Lzenvizo.connector.data.MessageQualifier;")))
		}
	    );
                        // This is the first use of byteArrayClass: the first of the ten byte[]
                        // slots loads "[B" and the other nine reuse it. All twelve types must
                        // match the interface's putAsBytes exactly, or getMethod throws and
                        // initialization fails.
                        putAsBytesMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "putAsBytes",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B")))
		}
	    );
                        // This is the same ten byte[] tail as putAsBytesMethod, but the two
                        // leading types are String[], which getMethod treats as a separate
                        // overload.
                        putAsBytesArrayMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "putAsBytes",
            new Class[] {
                (stringArrayClass != null
		    ? stringArrayClass
		    : (stringArrayClass = loadClass("[Ljava.lang.String;"))),
                (stringArrayClass != null
		    ? stringArrayClass
		    : (stringArrayClass = loadClass("[Ljava.lang.String;"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B")))
		}
	    );
                        // This is the first lookup needing java.util.Properties, and it resolves
                        // on DataEngineManager with two Strings ahead of it.
                        putFixedValuesMethod = 
                            (dataEngineManagerClass != null
			    ? dataEngineManagerClass 
			    : (dataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DataEngineManager"))
				    ).getMethod(
            "putFixedValues",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (propertiesClass != null
		    ? propertiesClass
		    : (propertiesClass = loadClass("java.util.Properties")))
		}
	    );
                        // This lookup has two Strings followed by ten byte arrays, mirroring
                        // putAsBytes but under the putFixedValuesAsBytes name on
                        // DomDataEngineManager.
                        putFixedValuesAsBytesMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "putFixedValuesAsBytes",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B")))
		}
	    );
                        // This lookup has a String key and a String[] of entries; the String[]
                        // type comes from the cached stringArrayClass.
                        putListMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "putList",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringArrayClass != null
		    ? stringArrayClass
		    : (stringArrayClass = loadClass("[Ljava.lang.String;")))
		}
	    );
                        // This is the first lookup needing MappletDefinition, which follows three
                        // Strings. The public method sends category, name, key and the definition
                        // in that order.
                        putMappletMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "putMapplet",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (mappletDefinitionClass != null
		    ? mappletDefinitionClass
		    : (mappletDefinitionClass =
			loadClass("zenvizo.transform.MappletDefinition")))
		}
	    );
                        // This is the two-parameter putMapplet, a String followed by
                        // MappletDefinition.
                        putMappletShortMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "putMapplet",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (mappletDefinitionClass != null
		    ? mappletDefinitionClass
		    : (mappletDefinitionClass =
			loadClass("zenvizo.transform.MappletDefinition")))
		}
	    );
                        // This lookup has three Strings followed by ten byte arrays, thirteen
                        // types in all, and the argument array built by the public method has the
                        // same length and order.
                        putMappletAsBytesMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "putMappletAsBytes",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B")))
		}
	    );
                        // This lookup has one String followed by ten byte arrays, eleven types in
                        // all.
                        putMappletAsBytesShortMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "putMappletAsBytes",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B")))
		}
	    );
                        // This lookup has a String followed by two String arrays, sent format,
                        // categories and names by the public method.
                        putMappletMappingMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "putMappletMapping",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringArrayClass != null
		    ? stringArrayClass
		    : (stringArrayClass = loadClass("[Ljava.lang.String;"))),
                (stringArrayClass != null
		    ? stringArrayClass
		    : (stringArrayClass = loadClass("[Ljava.lang.String;")))
		}
	    );
                        // This is the first lookup needing TransformerDefinition, which follows
                        // two Strings.
                        putTransformerMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "putTransformer",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (transformerDefinitionClass != null
		    ? transformerDefinitionClass
		    : (transformerDefinitionClass =
			loadClass("zenvizo.transform.TransformerDefinition")))
		}
	    );
                        // This is the two-parameter putTransformer, a String followed by
                        // TransformerDefinition.
                        putTransformerShortMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "putTransformer",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (transformerDefinitionClass != null
		    ? transformerDefinitionClass
		    : (transformerDefinitionClass =
			loadClass("zenvizo.transform.TransformerDefinition")))
		}
	    );
                        // This lookup has two Strings and ten byte arrays, in the same layout as
                        // putAsBytes.
                        putTransformerAsBytesMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "putTransformerAsBytes",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B")))
		}
	    );
                        // This lookup has one String and ten byte arrays, in the same layout as
                        // the short putMappletAsBytes.
                        putTransformerAsBytesShortMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "putTransformerAsBytes",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B")))
		}
	    );
                        // This is DataEngineManager's remove(String, String). The name matches
                        // EJBObject's remove, but the two String parameters make getMethod select
                        // this overload.
                        removeEntryMethod = 
                            (dataEngineManagerClass != null
			    ? dataEngineManagerClass 
			    : (dataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DataEngineManager"))
				    ).getMethod(
            "remove",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This lookup resolves on DataEngineManager with two Strings and a
                        // Properties, the same shape as putFixedValues.
                        removeFixedValuesMethod = 
                            (dataEngineManagerClass != null
			    ? dataEngineManagerClass 
			    : (dataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DataEngineManager"))
				    ).getMethod(
            "removeFixedValues",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (propertiesClass != null
		    ? propertiesClass
		    : (propertiesClass = loadClass("java.util.Properties")))
		}
	    );
                        // This lookup has two Strings and ten byte arrays, the same shape as
                        // putFixedValuesAsBytes.
                        removeFixedValuesAsBytesMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "removeFixedValuesAsBytes",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B"))),
                (byteArrayClass != null
		    ? byteArrayClass
		    : (byteArrayClass = loadClass("[B")))
		}
	    );
                        // This lookup has one String parameter and resolves on DataEngineManager.
                        removeKeyMethod = 
                            (dataEngineManagerClass != null
			    ? dataEngineManagerClass 
			    : (dataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DataEngineManager"))
				    ).getMethod(
            "removeKey",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This lookup has one String parameter and resolves on
                        // DomDataEngineManager.
                        removeListMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "removeList",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This lookup has three String parameters, filled with category, name and
                        // key by the public method.
                        removeMappletMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "removeMapplet",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This lookup has two String parameters, filled with category and name.
                        removeMappletKeyMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "removeMappletKey",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This lookup has one String parameter, filled with format.
                        removeMappletMappingMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "removeMappletMapping",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This lookup has two String parameters, filled with name and key.
                        removeTransformerMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "removeTransformer",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This lookup has one String parameter, filled with name.
                        removeTransformerKeyMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "removeTransformerKey",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // boolean.class is a primitive class literal, so it needs no loading and
                        // no cache field. It must be the primitive type, not Boolean.class, to
                        // match a boolean parameter.
                        setEnableMethod = 
                            (dataEngineManagerClass != null
			    ? dataEngineManagerClass 
			    : (dataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DataEngineManager"))
				    ).getMethod(
            "setEnable",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                boolean.class
		}
	    );
                        // This lookup has a String followed by a primitive boolean, with no middle
                        // key.
                        setEnableShortMethod = 
                            (dataEngineManagerClass != null
			    ? dataEngineManagerClass 
			    : (dataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DataEngineManager"))
				    ).getMethod(
            "setEnable",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                boolean.class
		}
	    );
                        // This lookup has three Strings and a primitive boolean; the public method
                        // sends category, format, name and the flag.
                        setEnableMappletMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "setEnableMapplet",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                boolean.class
		}
	    );
                        // This lookup has two Strings and a primitive boolean, sent category, name
                        // and the flag.
                        setEnableTransformerMethod = 
                            (domDataEngineManagerClass != null
			    ? domDataEngineManagerClass 
			    : (domDataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DomDataEngineManager"))
				    ).getMethod(
            "setEnableTransformer",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                boolean.class
		}
	    );
                        // This lookup has two String parameters and resolves on DataEngineManager;
                        // the public method sends destination then workflow.
                        setMessageIteratorMethod = 
                            (dataEngineManagerClass != null
			    ? dataEngineManagerClass 
			    : (dataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DataEngineManager"))
				    ).getMethod(
            "setMessageIterator",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );
                        // This lookup has two String parameters and resolves on DataEngineManager;
                        // the public method sends key then destination.
                        setMessageWriterMethod = 
                            (dataEngineManagerClass != null
			    ? dataEngineManagerClass 
			    : (dataEngineManagerClass =
				loadClass(
				    "zenvizo.server.system.data.DataEngineManager"))
				    ).getMethod(
            "setMessageWriter",
            new Class[] {
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String"))),
                (stringClass != null
		    ? stringClass
		    : (stringClass = loadClass("java.lang.String")))
		}
	    );

	
        } catch (NoSuchMethodException e) {
            // A static initializer cannot throw a checked exception, so the failure becomes an
            // Error. The Error carries only this fixed text, so the unmatched signature has to be
            // found by comparing the lookups with the interfaces.
            throw new NoSuchMethodError(
                "stub class initialization failed");
        }
    }

    /** Required constructor for stub class. */
    public DomDataEngineManager_JRMP_Stub(RemoteRef ref) {
        // RemoteObject keeps this reference in the protected ref field that every method below
        // calls. Nothing here checks it, so a null reference shows up as NullPointerException at
        // the first remote call.
        super(ref);
    }
    
    /** Helper method for finding a class matching the given name. */
    static Class loadClass(String className) {
        // The method is package-visible and static so the static initializer can call it before
        // any instance exists.
        try {
            // Class.forName with one argument uses the loader that defined this stub and
            // initializes the named class. Every name passed in must therefore be visible to that
            // loader.
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // ClassNotFoundException is checked, and the initializer catches only
            // NoSuchMethodException, so it is rethrown as an Error. Only the message is kept, not
            // the original exception as a cause.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
        
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * countMapplets method.
     */
    
    public int 
    countMapplets(String name)
        throws RemoteException,ResourceException {
        
        // The catch clauses are tried in order. RuntimeException comes first so unchecked
        // failures, such as a ClassCastException from the cast, pass through untouched instead of
        // reaching the final Exception clause.
        try {
            // The argument array holds name in the one slot countMappletsMethod declares. The long
            // after it is the method hash RemoteRef.invoke takes together with the Method, fixed
            // to this signature.
            Object result = ref.invoke(
                this,
                countMappletsMethod,
                new Object[] { name },
                -3186565378436080544L);
            // ref.invoke returns Object, so the int result arrives as an Integer and is unwrapped
            // here.
            return ((Integer) result).intValue();
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            // The reference reports transport and remote failures as RemoteException, which is
            // declared, so it is rethrown as is.
            throw e;
        } catch (ResourceException e) {
            // ResourceException is checked and declared here; without this clause it would fall to
            // the last catch and reach the caller wrapped.
            throw e;
        } catch (Exception e) {
            // A checked exception this method cannot declare is wrapped in UnexpectedException,
            // itself a RemoteException, with the original kept as the detail.
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * countTransformers method.
     */
    
    public int 
    countTransformers()
        throws RemoteException,ResourceException {
        
        try {
            // The argument array is null because countTransformersMethod has no parameters.
            Object result = ref.invoke(
                this,
                countTransformersMethod,
                null,
                2475633150840144453L);
            // The boxed Integer is unwrapped, the same way as in countMapplets.
            return ((Integer) result).intValue();
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * displayRecord method.
     */
    
    public String 
    displayRecord(String name,
	    String keys)
        throws RemoteException,ResourceException {
        
        try {
            // The array holds name and then keys, matching the two String types of
            // displayRecordMethod, which was resolved on DataEngineManager.
            Object result = ref.invoke(
                this,
                displayRecordMethod,
                new Object[] { name, keys },
                6263039116486512773L);
            // A null remote result passes the cast and is returned as null; any non-String result
            // raises ClassCastException, which the first catch rethrows.
            return ((String) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * get method.
     */
    
    public Object 
    get(String name,
	    String key)
        throws RemoteException,ResourceException {
        
        try {
            // name and key go into the two String slots of getMethod, in that order.
            Object result = ref.invoke(
                this,
                getMethod,
                new Object[] { name, key },
                -7039520979635794323L);
            // The result is returned without a cast because the declared type is Object; whatever
            // the remote side sends back reaches the caller unchanged.
            return result;
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * getAsBytes method.
     */
    
    public ByteArray 
    getAsBytes(String name,
	    String key)
        throws RemoteException,ResourceException {
        
        try {
            // The argument pair has the same shape as get, but is sent through getAsBytesMethod
            // and its own hash.
            Object result = ref.invoke(
                this,
                getAsBytesMethod,
                new Object[] { name, key },
                -2292175397161725385L);
            // The cast to ByteArray throws ClassCastException, rethrown by the first catch, if the
            // remote side returns another type.
            return ((ByteArray) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * getEJBHome method.
     */
    
    public EJBHome 
    getEJBHome()
        throws RemoteException {
        
        try {
            // The argument array is null because EJBObject.getEJBHome has no parameters.
            Object result = ref.invoke(
                this,
                getEJBHomeMethod,
                null,
                3163754803894080547L);
            return ((EJBHome) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            // Only RemoteException is declared here, so unlike the data methods a
            // ResourceException from the remote side would end up wrapped in UnexpectedException.
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * getHandle method.
     */
    
    public Handle 
    getHandle()
        throws RemoteException {
        
        try {
            // This call sends no arguments, and the result is cast to Handle below.
            Object result = ref.invoke(
                this,
                getHandleMethod,
                null,
                -1299374689989208114L);
            return ((Handle) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * getList method.
     */
    
    public String 
    [] 
    getList(String name)
        throws RemoteException,ResourceException {
        
        try {
            // name is the only argument for getListMethod.
            Object result = ref.invoke(
                this,
                getListMethod,
                new Object[] { name },
                -7286755877090392740L);
            // The cast to String[] gives the caller the array produced by deserializing the remote
            // reply.
            return ((String[]
	) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * getMapplet method.
     */
    
    public MappletDefinition 
    getMapplet(String name)
        throws RemoteException,ResourceException {
        
        try {
            // This overload sends one argument, selecting getMappletMethod rather than the
            // three-String form.
            Object result = ref.invoke(
                this,
                getMappletMethod,
                new Object[] { name },
                -1039646165023489278L);
            // A null result stays null; any other type must be a MappletDefinition or the cast
            // throws.
            return ((MappletDefinition) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * getMapplet method.
     */
    
    public MappletDefinition 
    getMapplet(String format,
	    String name, String key)
        throws RemoteException,ResourceException {
        
        try {
            // This overload sends format, name and key through getMappletWithCategoryMethod, whose
            // three String slots take them in that order.
            Object result = ref.invoke(
                this,
                getMappletWithCategoryMethod,
                new Object[] { format, name, key },
                3062479542062869663L);
            return ((MappletDefinition) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * getMappletAsBytes method.
     */
    
    public ByteArray 
    getMappletAsBytes(String name)
        throws RemoteException,ResourceException {
        
        try {
            // This overload sends one argument through getMappletAsBytesMethod.
            Object result = ref.invoke(
                this,
                getMappletAsBytesMethod,
                new Object[] { name },
                -4809643423207755063L);
            return ((ByteArray) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * getMappletAsBytes method.
     */
    
    public ByteArray 
    getMappletAsBytes(String format,
	    String name, String key)
        throws RemoteException,ResourceException {
        
        try {
            // This overload sends three arguments through getMappletAsBytesWithKeysMethod;
            // reordering them here would not fail at compile time, since all three are Strings.
            Object result = ref.invoke(
                this,
                getMappletAsBytesWithKeysMethod,
                new Object[] { format, name, key },
                1685287949891333492L);
            return ((ByteArray) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * getMappletMapping method.
     */
    
    public Object[] getMappletMapping(String format)
        throws RemoteException,ResourceException {
        
        try {
            // format is the single argument, and the reply is cast to Object[] below.
            Object result = ref.invoke(
                this,
                getMappletMappingMethod,
                new Object[] { format },
                298962068724669065L);
            return ((Object[]) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * getMessageIterator method.
     */
    
    public String 
    getMessageIterator(String destination)
        throws RemoteException,ResourceException {
        
        try {
            // The public parameter name is destination; it fills the one String slot of
            // getMessageIteratorMethod.
            Object result = ref.invoke(
                this,
                getMessageIteratorMethod,
                new Object[] { destination },
                4230726130313958094L);
            return ((String) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * getMessageWriter method.
     */
    
    public String 
    getMessageWriter(String format)
        throws RemoteException,ResourceException {
        
        try {
            // format fills the one String slot of getMessageWriterMethod.
            Object result = ref.invoke(
                this,
                getMessageWriterMethod,
                new Object[] { format },
                -2225495083985179277L);
            return ((String) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * getPrimaryKey method.
     */
    
    public Object 
    getPrimaryKey()
        throws RemoteException {
        
        try {
            // This call has no arguments. The result is returned as a plain Object, so no cast can
            // fail here.
            Object result = ref.invoke(
                this,
                getPrimaryKeyMethod,
                null,
                4840115071604865751L);
            return result;
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * getResolved method.
     */
    
    public Object 
    getResolved(String name,
	    String key)
        throws RemoteException,ResourceException {
        
        try {
            // name and key are sent, and the result comes back uncast, as with get.
            Object result = ref.invoke(
                this,
                getResolvedMethod,
                new Object[] { name, key },
                4327480056893845346L);
            return result;
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * getResolvedAsBytes method.
     */
    
    public ByteArray 
    getResolvedAsBytes(String name,
	    String key)
        throws RemoteException,ResourceException {
        
        try {
            // This call sends the same pair as getResolved but uses getResolvedAsBytesMethod, and
            // its result is cast to ByteArray.
            Object result = ref.invoke(
                this,
                getResolvedAsBytesMethod,
                new Object[] { name, key },
                797077260477580149L);
            return ((ByteArray) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * getTransformer method.
     */
    
    public TransformerDefinition 
    getTransformer(String name)
        throws RemoteException,ResourceException {
        
        try {
            // This call sends one argument, selecting the one-String getTransformer Method.
            Object result = ref.invoke(
                this,
                getTransformerMethod,
                new Object[] { name },
                -2837391319508290848L);
            return ((TransformerDefinition) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * getTransformer method.
     */
    
    public TransformerDefinition 
    getTransformer(String name,
	    String key)
        throws RemoteException,ResourceException {
        
        try {
            // This call sends name and key through getTransformerWithKeyMethod.
            Object result = ref.invoke(
                this,
                getTransformerWithKeyMethod,
                new Object[] { name, key },
                -8846334445727086255L);
            return ((TransformerDefinition) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * getTransformerAsBytes method.
     */
    
    public ByteArray 
    getTransformerAsBytes(String name)
        throws RemoteException,ResourceException {
        
        try {
            // This call sends one argument through getTransformerAsBytesMethod.
            Object result = ref.invoke(
                this,
                getTransformerAsBytesMethod,
                new Object[] { name },
                -524917538929719578L);
            return ((ByteArray) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * getTransformerAsBytes method.
     */
    
    public ByteArray 
    getTransformerAsBytes(String name,
	    String key)
        throws RemoteException,ResourceException {
        
        try {
            // This call sends name and key through getTransformerAsBytesWithKeyMethod.
            Object result = ref.invoke(
                this,
                getTransformerAsBytesWithKeyMethod,
                new Object[] { name, key },
                -2640506903589143434L);
            return ((ByteArray) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * isIdentical method.
     */
    
    public boolean 
    isIdentical(EJBObject object)
        throws RemoteException {
        
        try {
            // object is sent as an argument, so it must be something the reference can marshal,
            // such as another stub. The answer comes from the remote side rather than from a local
            // reference comparison.
            Object result = ref.invoke(
                this,
                isIdenticalMethod,
                new Object[] { object },
                -5909123752501984271L);
            // The boolean arrives boxed as Boolean and is unwrapped here.
            return ((Boolean) result).booleanValue();
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * list method.
     */
    
    public Map 
    list(String destination)
        throws RemoteException,ResourceException {
        
        try {
            // destination is the single argument of the DataEngineManager list Method.
            Object result = ref.invoke(
                this,
                listMethod,
                new Object[] { destination },
                -7639086783147134028L);
            // The reply is cast to the raw Map type; its key and value types are not checked here.
            return ((Map) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * listAsArray method.
     */
    
    public Object[] listAsArray(String format)
        throws RemoteException,ResourceException {
        
        try {
            // format is sent, and the reply is cast to Object[] instead of Map.
            Object result = ref.invoke(
                this,
                listAsArrayMethod,
                new Object[] { format },
                6015130454249754226L);
            return ((Object[]) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * listKeys method.
     */
    
    public Map 
    listKeys()
        throws RemoteException,ResourceException {
        
        try {
            // This call has no arguments, and the reply is cast to Map.
            Object result = ref.invoke(
                this,
                listKeysMethod,
                null,
                3299846473762523167L);
            return ((Map) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * listKeysAsArray method.
     */
    
    public Object[] listKeysAsArray()
        throws RemoteException,ResourceException {
        
        try {
            // This call has no arguments, and the reply is cast to Object[].
            Object result = ref.invoke(
                this,
                listKeysAsArrayMethod,
                null,
                8052743267590837395L);
            return ((Object[]) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * listLists method.
     */
    
    public String 
    [] 
    listLists()
        throws RemoteException,ResourceException {
        
        try {
            // This call has no arguments, and the reply is cast to String[].
            Object result = ref.invoke(
                this,
                listListsMethod,
                null,
                1386190310995771299L);
            return ((String[]
	) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * listMappletCategories method.
     */
    
    public Map 
    listMappletCategories()
        throws RemoteException,ResourceException {
        
        try {
            // This call has no arguments, and the reply is cast to the raw Map type.
            Object result = ref.invoke(
                this,
                listMappletCategoriesMethod,
                null,
                6079685540929641026L);
            return ((Map) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * listMappletCategoriesAsArray method.
     */
    
    public Object[] listMappletCategoriesAsArray()
        throws RemoteException,ResourceException {
        
        try {
            // This call has no arguments, and the reply is cast to Object[].
            Object result = ref.invoke(
                this,
                listMappletCategoriesAsArrayMethod,
                null,
                -6436067568957035990L);
            return ((Object[]) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * listMappletKeys method.
     */
    
    public Map 
    listMappletKeys(String format)
        throws RemoteException,ResourceException {
        
        try {
            // format is the single argument, and the reply is cast to Map.
            Object result = ref.invoke(
                this,
                listMappletKeysMethod,
                new Object[] { format },
                8615198421402715835L);
            return ((Map) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * listMappletKeysAsArray method.
     */
    
    public Object[] listMappletKeysAsArray(String format)
        throws RemoteException,ResourceException {
        
        try {
            // format is the single argument, and the reply is cast to Object[].
            Object result = ref.invoke(
                this,
                listMappletKeysAsArrayMethod,
                new Object[] { format },
                6887940503814065289L);
            return ((Object[]) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * listMappletMappings method.
     */
    
    public String 
    [] 
    listMappletMappings()
        throws RemoteException,ResourceException {
        
        try {
            // This call has no arguments, and the reply is cast to String[].
            Object result = ref.invoke(
                this,
                listMappletMappingsMethod,
                null,
                -2448381735069806721L);
            return ((String[]
	) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * listMapplets method.
     */
    
    public Map 
    listMapplets(String format,
	    String category)
        throws RemoteException,ResourceException {
        
        try {
            // format and category are sent in that order, matching the two String slots of
            // listMappletsMethod.
            Object result = ref.invoke(
                this,
                listMappletsMethod,
                new Object[] { format, category },
                1426122279117414772L);
            return ((Map) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * listMappletsAsArray method.
     */
    
    public Object[] listMappletsAsArray(String format,
	    String category)
        throws RemoteException,ResourceException {
        
        try {
            // format and category are sent through listMappletsAsArrayMethod, and the reply is
            // cast to Object[].
            Object result = ref.invoke(
                this,
                listMappletsAsArrayMethod,
                new Object[] { format, category },
                -4322356984727124924L);
            return ((Object[]) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * listTransformer method.
     */
    
    public Map 
    listTransformer(String format)
        throws RemoteException,ResourceException {
        
        try {
            // format is the single argument, and the reply is cast to Map.
            Object result = ref.invoke(
                this,
                listTransformerMethod,
                new Object[] { format },
                1943152401429324415L);
            return ((Map) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * listTransformerAsArray method.
     */
    
    public Object[] listTransformerAsArray(String format)
        throws RemoteException,ResourceException {
        
        try {
            // format is the single argument, and the reply is cast to Object[].
            Object result = ref.invoke(
                this,
                listTransformerAsArrayMethod,
                new Object[] { format },
                -8814947582946453310L);
            return ((Object[]) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * listTransformerKeys method.
     */
    
    public Map 
    listTransformerKeys()
        throws RemoteException,ResourceException {
        
        try {
            // This call has no arguments, and the reply is cast to Map.
            Object result = ref.invoke(
                this,
                listTransformerKeysMethod,
                null,
                -8868684894531522260L);
            return ((Map) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * listTransformerKeysAsArray method.
     */
    
    public Object[] listTransformerKeysAsArray()
        throws RemoteException,ResourceException {
        
        try {
            // This call has no arguments, and the reply is cast to Object[].
            Object result = ref.invoke(
                this,
                listTransformerKeysAsArrayMethod,
                null,
                7526416146599954683L);
            return ((Object[]) result);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * put method.
     */
    
    public void 
    put(String name,
	    String key, Object value)
        throws RemoteException,ResourceException {
        
        try {
            // value is declared Object, so its serializability is first tested when the reference
            // marshals it; failure then arrives as a RemoteException. The result variable is never
            // read because the remote method is void.
            Object result = ref.invoke(
                this,
                putMethod,
                new Object[] { name, key, value },
                2894258292225242171L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * put method.
     */
    
    public void 
    put(String [] 
 keyLists,
	    String [] 
 names,
	    MessageQualifier [] 
 objectValues)
        throws RemoteException,ResourceException {
        
        try {
            // The three arrays go as three arguments, not spread out, matching the String[],
            // String[], MessageQualifier[] signature of putArrayMethod.
            Object result = ref.invoke(
                this,
                putArrayMethod,
                new Object[] { keyLists, names, objectValues },
                -3184791271379449601L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * putAsBytes method.
     */
    
    public void 
    putAsBytes(
            String name,
	    String key,
            byte[] objectValue,
            byte[] formatValue,
            byte[] attrsValue,
            byte[] ownerValue,
            byte[] groupAValue,
            byte[] groupBValue,
            byte[] addedValue,
            byte[] timestampValue,
            byte[] statusValue,
            byte[] logValue)
        throws RemoteException,ResourceException {
        
        try {
            // The twelve entries must line up one for one with the twelve types of
            // putAsBytesMethod: two Strings, then the ten byte arrays from objectValue to
            // logValue.
            Object result = ref.invoke(
                this,
                putAsBytesMethod,
                new Object[] {
                    name,
		    key,
                    objectValue,
                    formatValue,
                    attrsValue,
                    ownerValue,
                    groupAValue,
                    groupBValue,
                    addedValue,
                    timestampValue,
                    statusValue,
                    logValue
                },
                742501178893656154L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * putAsBytes method.
     */
    
    public void 
    putAsBytes(
            String [] 
 keyLists,
	    String [] 
 names,
            byte[] objectValue,
            byte[] formatValue,
            byte[] attrsValue,
            byte[] ownerValue,
            byte[] groupAValue,
            byte[] groupBValue,
            byte[] addedValue,
            byte[] timestampValue,
            byte[] statusValue,
            byte[] logValue)
        throws RemoteException,ResourceException {
        
        try {
            // This array has the same layout as single putAsBytes, except that the first two
            // entries are String arrays, matching putAsBytesArrayMethod.
            Object result = ref.invoke(
                this,
                putAsBytesArrayMethod,
                new Object[] {
                    keyLists,
		    names,
                    objectValue,
                    formatValue,
                    attrsValue,
                    ownerValue,
                    groupAValue,
                    groupBValue,
                    addedValue,
                    timestampValue,
                    statusValue,
                    logValue
                },
                8288708129964174100L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * putFixedValues method.
     */
    
    public void 
    putFixedValues(String name,
	    String key, Properties misc)
        throws RemoteException,ResourceException {
        
        try {
            // misc travels as a serialized Properties object, in the third slot after name and
            // key.
            Object result = ref.invoke(
                this,
                putFixedValuesMethod,
                new Object[] { name, key, misc },
                6828508801725722067L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * putFixedValuesAsBytes method.
     */
    
    public void 
    putFixedValuesAsBytes(
            String name,
	    String key,
            byte[] objectValue,
            byte[] formatValue,
            byte[] attrsValue,
            byte[] ownerValue,
            byte[] groupAValue,
            byte[] groupBValue,
            byte[] addedValue,
            byte[] timestampValue,
            byte[] statusValue,
            byte[] logValue)
        throws RemoteException,ResourceException {
        
        try {
            // This array has the same twelve-entry layout as putAsBytes, sent under
            // putFixedValuesAsBytesMethod.
            Object result = ref.invoke(
                this,
                putFixedValuesAsBytesMethod,
                new Object[] {
                    name,
		    key,
                    objectValue,
                    formatValue,
                    attrsValue,
                    ownerValue,
                    groupAValue,
                    groupBValue,
                    addedValue,
                    timestampValue,
                    statusValue,
                    logValue
                },
                5422051224838828515L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * putList method.
     */
    
    public void 
    putList(String key,
	    String [] 
 entries)
        throws RemoteException,ResourceException {
        
        try {
            // key and the entries array are sent; the String[] goes whole as one argument.
            Object result = ref.invoke(
                this,
                putListMethod,
                new Object[] { key, entries },
                -8745917449565926935L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * putMapplet method.
     */
    
    public void 
    putMapplet(String category,
	    String name, String key,
            MappletDefinition think)
        throws RemoteException,ResourceException {
        
        try {
            // The four entries follow putMappletMethod's order: category, name, key, then the
            // MappletDefinition named think.
            Object result = ref.invoke(
                this,
                putMappletMethod,
                new Object[] { category, name, key, think },
                7356551359841104595L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * putMapplet method.
     */
    
    public void 
    putMapplet(String name,
            MappletDefinition think)
        throws RemoteException,ResourceException {
        
        try {
            // The short form sends only name and the definition, through putMappletShortMethod.
            Object result = ref.invoke(
                this,
                putMappletShortMethod,
                new Object[] { name, think },
                6921715184466075810L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * putMappletAsBytes method.
     */
    
    public void 
    putMappletAsBytes(
            String category,
	    String name, String key,
            byte[] objectValue,
            byte[] formatValue,
            byte[] attrsValue,
            byte[] ownerValue,
            byte[] groupAValue,
            byte[] groupBValue,
            byte[] addedValue,
            byte[] timestampValue,
            byte[] statusValue,
            byte[] logValue)
        throws RemoteException,ResourceException {
        
        try {
            // This array has thirteen entries: category, name, key, then the ten byte arrays in
            // the same order as the other byte-array calls.
            Object result = ref.invoke(
                this,
                putMappletAsBytesMethod,
                new Object[] {
                    category,
		    name, key,
                    objectValue,
                    formatValue,
                    attrsValue,
                    ownerValue,
                    groupAValue,
                    groupBValue,
                    addedValue,
                    timestampValue,
                    statusValue,
                    logValue
                },
                2486729174556842297L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * putMappletAsBytes method.
     */
    
    public void 
    putMappletAsBytes(
            String name,
            byte[] objectValue,
            byte[] formatValue,
            byte[] attrsValue,
            byte[] ownerValue,
            byte[] groupAValue,
            byte[] groupBValue,
            byte[] addedValue,
            byte[] timestampValue,
            byte[] statusValue,
            byte[] logValue)
        throws RemoteException,ResourceException {
        
        try {
            // This array has eleven entries: name, then the ten byte arrays, matching
            // putMappletAsBytesShortMethod.
            Object result = ref.invoke(
                this,
                putMappletAsBytesShortMethod,
                new Object[] {
                    name,
                    objectValue,
                    formatValue,
                    attrsValue,
                    ownerValue,
                    groupAValue,
                    groupBValue,
                    addedValue,
                    timestampValue,
                    statusValue,
                    logValue
                },
                9028254194399508849L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * putMappletMapping method.
     */
    
    public void 
    putMappletMapping(String format,
	    String [] 
 categories,
	    String [] 
 names)
        throws RemoteException,ResourceException {
        
        try {
            // format and the two String arrays are sent as three arguments.
            Object result = ref.invoke(
                this,
                putMappletMappingMethod,
                new Object[] { format, categories, names },
                5587559212163034668L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * putTransformer method.
     */
    
    public void 
    putTransformer(String name,
	    String key, TransformerDefinition trans)
        throws RemoteException,ResourceException {
        
        try {
            // name, key and the TransformerDefinition are sent in putTransformerMethod's order.
            Object result = ref.invoke(
                this,
                putTransformerMethod,
                new Object[] { name, key, trans },
                -8832890613780030689L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * putTransformer method.
     */
    
    public void 
    putTransformer(String name,
            TransformerDefinition trans)
        throws RemoteException,ResourceException {
        
        try {
            // The short form sends name and the definition through putTransformerShortMethod.
            Object result = ref.invoke(
                this,
                putTransformerShortMethod,
                new Object[] { name, trans },
                1038903010455863999L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * putTransformerAsBytes method.
     */
    
    public void 
    putTransformerAsBytes(
            String name,
	    String key,
            byte[] objectValue,
            byte[] formatValue,
            byte[] attrsValue,
            byte[] ownerValue,
            byte[] groupAValue,
            byte[] groupBValue,
            byte[] addedValue,
            byte[] timestampValue,
            byte[] statusValue,
            byte[] logValue)
        throws RemoteException,ResourceException {
        
        try {
            // This array has twelve entries, two Strings and then ten byte arrays, matching
            // putTransformerAsBytesMethod.
            Object result = ref.invoke(
                this,
                putTransformerAsBytesMethod,
                new Object[] {
                    name,
		    key,
                    objectValue,
                    formatValue,
                    attrsValue,
                    ownerValue,
                    groupAValue,
                    groupBValue,
                    addedValue,
                    timestampValue,
                    statusValue,
                    logValue
                },
                4866229814447147409L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * putTransformerAsBytes method.
     */
    
    public void 
    putTransformerAsBytes(
            String name,
            byte[] objectValue,
            byte[] formatValue,
            byte[] attrsValue,
            byte[] ownerValue,
            byte[] groupAValue,
            byte[] groupBValue,
            byte[] addedValue,
            byte[] timestampValue,
            byte[] statusValue,
            byte[] logValue)
        throws RemoteException,ResourceException {
        
        try {
            // This array has eleven entries, one String and then ten byte arrays, matching
            // putTransformerAsBytesShortMethod.
            Object result = ref.invoke(
                this,
                putTransformerAsBytesShortMethod,
                new Object[] {
                    name,
                    objectValue,
                    formatValue,
                    attrsValue,
                    ownerValue,
                    groupAValue,
                    groupBValue,
                    addedValue,
                    timestampValue,
                    statusValue,
                    logValue
                },
                -8776208358817839357L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * remove method.
     */
    
    public void 
    remove()
        throws RemoteException,RemoveException {
        
        try {
            // This is EJBObject's remove, sent with no arguments. It declares RemoveException
            // rather than ResourceException, so that is the checked type passed through below.
            Object result = ref.invoke(
                this,
                removeMethod,
                null,
                -5013858639939630501L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (RemoveException e) {
            // A RemoveException from the remote side reaches the caller as is; a ResourceException
            // here would fall to the last clause and be wrapped.
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * remove method.
     */
    
    public void 
    remove(String name,
	    String key)
        throws RemoteException,ResourceException {
        
        try {
            // name and key are sent through removeEntryMethod, not removeMethod; the parameter
            // lists keep the two remove overloads apart.
            Object result = ref.invoke(
                this,
                removeEntryMethod,
                new Object[] { name, key },
                -6592792282078701492L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * removeFixedValues method.
     */
    
    public void 
    removeFixedValues(String name,
	    String key, Properties misc)
        throws RemoteException,ResourceException {
        
        try {
            // This call has the same argument layout as putFixedValues: name, key and the
            // Properties.
            Object result = ref.invoke(
                this,
                removeFixedValuesMethod,
                new Object[] { name, key, misc },
                -2576377552537934057L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * removeFixedValuesAsBytes method.
     */
    
    public void 
    removeFixedValuesAsBytes(
            String name,
	    String key,
            byte[] objectValue,
            byte[] formatValue,
            byte[] attrsValue,
            byte[] ownerValue,
            byte[] groupAValue,
            byte[] groupBValue,
            byte[] addedValue,
            byte[] timestampValue,
            byte[] statusValue,
            byte[] logValue)
        throws RemoteException,ResourceException {
        
        try {
            // This array has the same twelve-entry layout as putFixedValuesAsBytes, sent under
            // removeFixedValuesAsBytesMethod.
            Object result = ref.invoke(
                this,
                removeFixedValuesAsBytesMethod,
                new Object[] {
                    name,
		    key,
                    objectValue,
                    formatValue,
                    attrsValue,
                    ownerValue,
                    groupAValue,
                    groupBValue,
                    addedValue,
                    timestampValue,
                    statusValue,
                    logValue
                },
                1999291067559825291L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * removeKey method.
     */
    
    public void 
    removeKey(String key)
        throws RemoteException,ResourceException {
        
        try {
            // key is the single argument, sent through the DataEngineManager removeKey Method.
            Object result = ref.invoke(
                this,
                removeKeyMethod,
                new Object[] { key },
                -3959637303042853913L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * removeList method.
     */
    
    public void 
    removeList(String key)
        throws RemoteException,ResourceException {
        
        try {
            // key is the single argument, sent through the DomDataEngineManager removeList Method.
            Object result = ref.invoke(
                this,
                removeListMethod,
                new Object[] { key },
                8208631780279425984L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * removeMapplet method.
     */
    
    public void 
    removeMapplet(String category,
	    String name, String key)
        throws RemoteException,ResourceException {
        
        try {
            // category, name and key are sent in the order of removeMappletMethod's three String
            // slots.
            Object result = ref.invoke(
                this,
                removeMappletMethod,
                new Object[] { category, name, key },
                -7838017901259508403L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * removeMappletKey method.
     */
    
    public void 
    removeMappletKey(String category,
	    String name)
        throws RemoteException,ResourceException {
        
        try {
            // category and name are sent as two Strings.
            Object result = ref.invoke(
                this,
                removeMappletKeyMethod,
                new Object[] { category, name },
                -1827770253935334408L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * removeMappletMapping method.
     */
    
    public void 
    removeMappletMapping(String format)
        throws RemoteException,ResourceException {
        
        try {
            // format is the single argument.
            Object result = ref.invoke(
                this,
                removeMappletMappingMethod,
                new Object[] { format },
                -3633950867900630333L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * removeTransformer method.
     */
    
    public void 
    removeTransformer(String name,
	    String key)
        throws RemoteException,ResourceException {
        
        try {
            // name and key are sent as two Strings.
            Object result = ref.invoke(
                this,
                removeTransformerMethod,
                new Object[] { name, key },
                -4889101337798193687L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * removeTransformerKey method.
     */
    
    public void 
    removeTransformerKey(String name)
        throws RemoteException,ResourceException {
        
        try {
            // name is the single argument.
            Object result = ref.invoke(
                this,
                removeTransformerKeyMethod,
                new Object[] { name },
                8617015627934489097L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * setEnable method.
     */
    
    public void 
    setEnable(String destination,
	    String key, boolean active)
        throws RemoteException,ResourceException {
        
        try {
            // The primitive flag is boxed to Boolean.TRUE or Boolean.FALSE because the array holds
            // Objects. The Method's boolean parameter type tells the reference to write it as a
            // primitive.
            Object result = ref.invoke(
                this,
                setEnableMethod,
                new Object[] { destination, key, active ? Boolean.TRUE : Boolean.FALSE },
                8547456801813228141L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * setEnable method.
     */
    
    public void 
    setEnable(String destination,
	    boolean active)
        throws RemoteException,ResourceException {
        
        try {
            // This is the two-argument form: destination and the boxed flag, through
            // setEnableShortMethod.
            Object result = ref.invoke(
                this,
                setEnableShortMethod,
                new Object[] { destination, active ? Boolean.TRUE : Boolean.FALSE },
                8075963109204817351L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * setEnableMapplet method.
     */
    
    public void
    setEnableMapplet(String category,
	    String format, String name, boolean active)
        throws RemoteException,ResourceException {
        
        try {
            // category, format, name and the boxed flag fill the four slots of
            // setEnableMappletMethod in order.
            Object result = ref.invoke(
                this,
                setEnableMappletMethod,
                new Object[] { category, format, name, active ? Boolean.TRUE : Boolean.FALSE },
                -7271227408894271062L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * setEnableTransformer method.
     */
    
    public void 
    setEnableTransformer(String category,
	    String name, boolean active)
        throws RemoteException, ResourceException {
        
        try {
            // category, name and the boxed flag fill the three slots of
            // setEnableTransformerMethod.
            Object result = ref.invoke(
                this,
                setEnableTransformerMethod,
                new Object[] { category, name, active ? Boolean.TRUE : Boolean.FALSE },
                -5834797796940536632L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * setMessageIterator method.
     */
    
    public void 
    setMessageIterator(String destination,
	    String workflow)
        throws RemoteException,ResourceException {
        
        try {
            // destination then workflow are sent, the same order as in setMessageIteratorMethod's
            // signature.
            Object result = ref.invoke(
                this,
                setMessageIteratorMethod,
                new Object[] { destination, workflow },
                6962149587596295561L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    
    /**
     * Creates and sends a remote method invocation (RMI) for the
     * setMessageWriter method.
     */
    
    public void 
    setMessageWriter(String key,
	    String destination)
        throws RemoteException,ResourceException {
        
        try {
            // key comes first and destination second here, the reverse of setMessageIterator's
            // leading destination.
            Object result = ref.invoke(
                this,
                setMessageWriterMethod,
                new Object[] { key, destination },
                5963714307556351874L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

}
