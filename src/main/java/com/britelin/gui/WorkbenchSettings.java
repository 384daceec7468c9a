/*
 * Holds the workbench's XML and PDOM preferences and keeps a set of shared factories in step with
 * them. These are JAXP DOM and SAX factories from PluginRegistry, a PDOM parser factory, a PDOM
 * factory built on a file data server factory, and XML and HTML serializer factories. Most setters
 * store the value and push it into one or more factories, and the constructor replays the defaults
 * through those setters so the factories start out matching the fields. The create methods hand
 * out parsers, serializers, PDOMs and collections, some by briefly changing a shared factory and
 * restoring it in a finally block. writeSettings and readSettings persist the preferences as a
 * fixed-order binary record.
 */
package com.britelin.gui;

import com.britelin.ds.DataServerException;
import com.britelin.ds.fds.FileDataServerFactory;
import com.britelin.jaxp.Serializer;
import com.britelin.jaxp.SerializerException;
import com.britelin.jaxp.SerializerFactory;
import com.britelin.pdom.PDOM;
import com.britelin.pdom.PDOMFactory;
import com.britelin.pdom.PDOMParser;
import com.britelin.pdom.PDOMParserFactory;
import com.britelin.pdom.collection.PDOMCollection;
import com.britelin.pdom.collection.PDOMCollectionFactory;
import com.britelin.plugin.Features;
import com.britelin.plugin.PluginRegistry;
import com.britelin.util.io.TextFiles;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class WorkbenchSettings {
	

	/**
	 * Written first by writeSettings and checked first by readSettings so a stream in another
	 * format is rejected.
	 */
	public static final String WB_SIGNATURE = "INYTEXMLWB(1.0)";

	/**
	 * Shared by every builder and SAX parser made here: errors and fatal errors abort the parse by
	 * rethrowing, while warnings are only printed to standard error.
	 */
	static ErrorHandler errorHandler = new ErrorHandler() {
		public void fatalError(SAXParseException e) throws SAXException { throw e; }
		public void error(SAXParseException e) throws SAXException { throw e; }
		public void warning(SAXParseException e) throws SAXException { System.err.println(e); }
	};

	/**
	 * Static, so it is set once during class initialization and shared by all instances.
	 */
	static boolean iecanvasLoaded = false;
	SerializerFactory xmlSerializerFactory;
	SerializerFactory htmlSerializerFactory;
	PDOMParserFactory pdomParserFactory;
	PDOMFactory pdomFactory;
	FileDataServerFactory dataServerFactory;
	DocumentBuilderFactory domFactory;
	SAXParserFactory saxFactory;

	/**
	 * Values accepted by setWhitespacePolicy, which maps each one to a named policy of the PDOM
	 * parser factory.
	 */
	public static final int WS_PRESERVE_ALL = 0;
	public static final int WS_SKIP_IGNORABLE = 1;
	public static final int WS_SKIP_ALL = 2;


	private boolean namespaceAware = true;
	private boolean validating = false;
	private boolean expandEntityReferences = true;
	private int whitespacePolicy = WS_SKIP_IGNORABLE;
	private boolean keepComments = true;
	private boolean keepCdata = false;
	private String encoding = "UTF-8";
	private boolean indent = false;
	private boolean compressSegments = false;
	private boolean keepSourceText = true;
	private boolean maintainStructureIndex = true;
	private String previewEngine = "SWING";
	private boolean autoUpdateDom = false;
	private boolean indentFragment = false;
	private boolean indentDocument = true;
	private int bufferSizeKb = 50;
	private boolean cacheFileData = true;
	private boolean createDtdNodes = false;
	/**
	 * Both default to the JVM's current directory; the directory setters later replace paths that
	 * do not exist with an empty string.
	 */
	private String workingDirectory = System.getProperty("user.dir");
	private String outputDirectory = System.getProperty("user.dir");
	private String pdfViewerCommand;
	private String htmlViewerCommand;
	private Node currentDocument;
	private String selectedUrl;

	/**
	 * Passed to PluginRegistry to select the DOM and SAX factory implementations.
	 */
	static final Features features = new Features("lang=XML");
	
	static {
		// A failure to load either library is swallowed, leaving iecanvasLoaded false instead of
		// failing class initialization.
		boolean jawtLoaded = false;
		try {
			System.loadLibrary("jawt");
			jawtLoaded = true;
		}
		catch(Throwable ex) {}
		
		// IECanvas is only tried when jawt could be loaded; falls back to the installation's bin directory
		if(jawtLoaded) {
			try {
			    System.loadLibrary("IECanvas");
			    iecanvasLoaded = true;
			}
			catch(Throwable ex) {
				try {
					// Reading this field initializes WorkbenchFrame if needed; with no install
					// directory the fallback is skipped.
					String installDir = WorkbenchFrame.installDir;
					if(installDir!=null) {
						System.load(TextFiles.resolvePath(installDir+"/bin/IECanvas.dll"));
						iecanvasLoaded = true;
					}
				}
				catch(Throwable ex1) {}
			}
		}
	}
	

	public WorkbenchSettings() {
		try {
			// Case-insensitive match on the first seven characters, so any os.name starting with
			// windows in any letter case takes this branch.
			if(System.getProperty("os.name").regionMatches(true, 0, "windows", 0, 7)) {
				pdfViewerCommand = "cmd /c \"%f\"";
				htmlViewerCommand = "cmd /c \"%f\"";
			}
			else {
				htmlViewerCommand = "mozilla %f";
				pdfViewerCommand = "ghostview %f";
			}

			// The factories are assigned before the setters below run, because each of those
			// setters dereferences them.
			domFactory = (DocumentBuilderFactory) PluginRegistry.getInstance(DocumentBuilderFactory.class, features);
			saxFactory = (SAXParserFactory) PluginRegistry.getInstance(SAXParserFactory.class, features);
			pdomParserFactory = new PDOMParserFactory();
			dataServerFactory = new FileDataServerFactory();
			pdomFactory = new PDOMFactory(dataServerFactory);
			xmlSerializerFactory = SerializerFactory.newInstance("XML");
			htmlSerializerFactory = SerializerFactory.newInstance("HTML");

			// Replays the field defaults through the setters so every factory starts in the state
			// the fields describe; encoding, indentation, preview and directory fields have no
			// factory counterpart and are only stored.
			setNamespaceAware(namespaceAware);
			setValidating(validating);
			setExpandEntityReferences(expandEntityReferences);
			setWhitespacePolicy(whitespacePolicy);
			setKeepComments(keepComments);
			setKeepCdata(keepCdata);
			setCompressSegments(compressSegments);
			setCreateDtdNodes(createDtdNodes);
			setMaintainStructureIndex(maintainStructureIndex);
			setCacheFileData(cacheFileData);
		}
		catch(Exception ex) {
			// The failure is printed and construction still completes; any factory not yet
			// assigned stays null.
			ex.printStackTrace();
		}
	}

	public boolean isIecanvasLoaded() {
		return iecanvasLoaded;
	}

	// NAMESPACE AWARE
	public boolean isNamespaceAware() {
		return namespaceAware;
	}

	/**
	 * Applied to the DOM factory, the SAX factory and the SAX factory inside the PDOM parser
	 * factory, so all three parse paths agree.
	 */
	public void setNamespaceAware(boolean aware) {
		namespaceAware = aware;
		domFactory.setNamespaceAware(aware);
		saxFactory.setNamespaceAware(aware);
		pdomParserFactory.getSAXParserFactory().setNamespaceAware(aware);
	}

	// VALIDATING
	public boolean isValidating() {
		return validating;
	}

	public void setValidating(boolean validating) {
		this.validating = validating;
		domFactory.setValidating(validating);
		saxFactory.setValidating(validating);
		pdomParserFactory.getSAXParserFactory().setValidating(validating);
	}

	// EXPAND ENTITY REFERENCES
	public boolean isExpandEntityReferences() {
		return expandEntityReferences;
	}

	/**
	 * The PDOM side takes the inverse switch: expanding references means no entity reference nodes
	 * are created, and the other way round. The plain SAX factory is not touched.
	 */
	public void setExpandEntityReferences(boolean expandEntityReferences) {
		this.expandEntityReferences = expandEntityReferences;
		domFactory.setExpandEntityReferences(expandEntityReferences);
		pdomParserFactory.setCreateEntityReferenceNodes(!expandEntityReferences);
	}

	// WHITESPACE POLICY
	public int getWhitespacePolicy() {
		return whitespacePolicy;
	}

	/**
	 * The DOM factory only knows preserve versus ignore, so both skip policies turn on ignoring
	 * element content whitespace there. The PDOM parser factory gets one of three named policies.
	 * An int outside 0 to 2 is stored and sets the DOM flag, but leaves the PDOM policy as it was.
	 */
	public void setWhitespacePolicy(int policy) {
		whitespacePolicy = policy;
		domFactory.setIgnoringElementContentWhitespace(whitespacePolicy!=WS_PRESERVE_ALL);

		if(policy==WS_PRESERVE_ALL)
			pdomParserFactory.setWhitespacePolicy("preserve-all-ws");
		else if(policy==WS_SKIP_IGNORABLE)
			pdomParserFactory.setWhitespacePolicy("skip-ignoreable-ws");
		else if(policy==WS_SKIP_ALL)
			pdomParserFactory.setWhitespacePolicy("skip-all-ws");
	}

	// KEEP COMMENTS
	public boolean isKeepComments() {
		return keepComments;
	}

	public void setKeepComments(boolean keep) {
		keepComments = keep;
		// Inverted: keeping comments means the DOM factory must not ignore them; PDOM parsing is
		// not affected.
		domFactory.setIgnoringComments(!keep);
	}

	// KEEP CDATA
	public boolean isKeepCdata() {
		return keepCdata;
	}

	public void setKeepCdata(boolean keepCdata) {
		this.keepCdata = keepCdata;
		// With keepCdata false, coalescing merges CDATA sections into ordinary text in DOM
		// results.
		domFactory.setCoalescing(!keepCdata);
	}

	// ENCODING
	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	// INDENT
	public boolean isIndent() {
		return indent;
	}

	public void setIndent(boolean indent) {
		this.indent = indent;
	}

	// COMPRESS SEGMENTS
	public boolean isCompressSegments() {
		return compressSegments;
	}

	public void setCompressSegments(boolean compress) {
		// Only stored: createPdom and createPdomFile apply it to the shared data server factory
		// for a single call, and the collection methods set it on each collection's own factory.
		this.compressSegments = compress;
	}

	// KEEP SOURCE TEXT
	public boolean isKeepSourceText() {
		return keepSourceText;
	}

	public void setKeepSourceText(boolean keep) {
		this.keepSourceText = keep;
	}

	// MAINTAIN STRUCTURE INDEX
	public boolean isMaintainStructureIndex() {
		return maintainStructureIndex;
	}

	public void setMaintainStructureIndex(boolean maintainStructureIndex) {
		this.maintainStructureIndex = maintainStructureIndex;
		// Pushed to the PDOM factory; collections copy it from this field or from that factory.
		this.pdomFactory.setMaintainStructureIndex(maintainStructureIndex);
	}

	// PREVIEW ENGINE
	public String getPreviewEngine() {
		return previewEngine;
	}

	public void setPreviewEngine(String previewEngine) {
		this.previewEngine = previewEngine;
	}

	// AUTO UPDATE DOM
	public boolean isAutoUpdateDom() {
		return autoUpdateDom;
	}

	public void setAutoUpdateDom(boolean autoUpdateDom) {
		this.autoUpdateDom = autoUpdateDom;
	}

	// INDENT FRAGMENT
	public boolean isIndentFragment() {
		return indentFragment;
	}

	public void setIndentFragment(boolean indentFragment) {
		this.indentFragment = indentFragment;
	}

	// INDENT DOCUMENT
	public boolean isIndentDocument() {
		return indentDocument;
	}

	public void setIndentDocument(boolean indentDocument) {
		this.indentDocument = indentDocument;
	}

	// TEXT BUFFER SIZE
	public int getBufferSizeKb() {
		return bufferSizeKb;
	}

	public void setBufferSizeKb(int bufferSizeKb) {
		this.bufferSizeKb = bufferSizeKb;
	}

	// CACHE FILE DATA
	public boolean isCacheFileData() {
		return cacheFileData;
	}

	public void setCacheFileData(boolean cacheFileData) {
		this.cacheFileData = cacheFileData;
		// Pushed to the shared data server factory, from which applyTo and the collection methods
		// copy it.
		dataServerFactory.setCacheFileData(cacheFileData);
	}

	// CURRENT DOCUMENT, the document node of the selected entry
	public Node getCurrentDocument() {
		return currentDocument;
	}

	public void setCurrentDocument(Node currentDocument) {
		this.currentDocument = currentDocument;
	}

	// SELECTED URL
	public String getSelectedUrl() {
		return selectedUrl;
	}


	// DOM DOCUMENT BUILDER
	public DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
		// Uses the factory as currently configured, so these builders follow the user's namespace,
		// validation, whitespace, comment and CDATA settings.
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		builder.setErrorHandler(errorHandler);
		return builder;
	}

	// SAX PARSER
	public SAXParser createSAXParser() throws ParserConfigurationException, SAXException {
		SAXParser parser = saxFactory.newSAXParser();
		parser.getXMLReader().setErrorHandler(errorHandler);
		return parser;
	}

	// DOM DOCUMENT BUILDER, namespace aware and not validating
	public DocumentBuilder createNamespaceDocumentBuilder() throws ParserConfigurationException {
		// Both factory flags are saved and restored in finally, so the shared factory keeps the
		// user's settings even if creating the builder throws.
		boolean savedMode = domFactory.isNamespaceAware();
		boolean savedValidate = domFactory.isValidating();
		domFactory.setNamespaceAware(true);
		domFactory.setValidating(false);
		try {
			return createDocumentBuilder();
		}
		finally {
			domFactory.setNamespaceAware(savedMode);
			domFactory.setValidating(savedValidate);
		}
	}

	// SET PDOMCOLLECTION SETTINGS
	public void applyTo(PDOMCollection pdomCollection) {
		// Copies this object's factory settings into the collection's own factories, so a
		// collection parses and stores like a PDOM made here. Comment and CDATA handling are
		// DOM-only and are not copied. The cast below expects the collection's PDOM factory to use
		// a FileDataServerFactory.
		PDOMParserFactory parserFactory = pdomCollection.getPDOMParserFactory();

		// Sets PDOM parser factory settings.
		parserFactory.setCreateDTDNodes(this.pdomParserFactory.getCreateDTDNodes());
		parserFactory.setCreateEntityReferenceNodes(this.pdomParserFactory.getCreateEntityReferenceNodes());
		parserFactory.getSAXParserFactory().setNamespaceAware(this.pdomParserFactory.getSAXParserFactory().isNamespaceAware());
		parserFactory.setWhitespacePolicy(this.pdomParserFactory.getWhitespacePolicy());

		// Sets PDOM factory and FileDataServer factory settings.
		PDOMFactory factory = pdomCollection.getPDOMFactory();
		factory.setMaintainStructureIndex(this.maintainStructureIndex);
		FileDataServerFactory fds = (FileDataServerFactory) factory.getDataServerFactory();
		fds.setCompressSegments(this.compressSegments);
		fds.setCacheFileData(this.dataServerFactory.getCacheFileData());
	}

	// PDOM PARSER
	public PDOMParser createPdomParser() throws ParserConfigurationException, SAXException {
		return pdomParserFactory.newParser();
	}

	// DOM NODE - for ui purposes
	public Document createEmptyDocument() throws ParserConfigurationException {
		// Unlike createDocumentBuilder, no error handler is installed; the builder is used only to
		// create an empty document.
		DocumentBuilder b = domFactory.newDocumentBuilder();
		return b.newDocument();
	}

	// PDOM FILE SERVER
	public PDOM createPdom() throws DataServerException {
		// Compression is applied for this one create call only. If compressSegments is true and
		// the factory holds false, the factory is switched to true, the PDOM is created, and false
		// is restored. The lock keeps two concurrent calls from seeing each other's temporary
		// value.
		synchronized(dataServerFactory) {
			boolean savedMode = dataServerFactory.getCompressSegments();
			dataServerFactory.setCompressSegments(compressSegments);
			try {
				return pdomFactory.create();
			}
			finally {
				dataServerFactory.setCompressSegments(savedMode);
			}
		}
	}

	// PDOM FILE SERVER X
	public PDOM createPdomFile(File file) throws DataServerException {
		synchronized(dataServerFactory) {
			boolean savedMode = dataServerFactory.getCompressSegments();
			dataServerFactory.setCompressSegments(compressSegments);
			try {
				return pdomFactory.create(file);
			}
			finally {
				dataServerFactory.setCompressSegments(savedMode);
			}
		}
	}

	// PDOM COLLECTION
	public PDOMCollection openPdomCollection(File file) throws DataServerException {
		PDOMCollection collection = new PDOMCollectionFactory().open(file);
		// A null from the collection factory is passed on, so callers must check for it; otherwise
		// the collection's factories receive this object's caching, compression and
		// structure-index settings.
		if(collection==null) return null;
		FileDataServerFactory fds = collection.getFileDataServerFactory();
		fds.setCacheFileData(dataServerFactory.getCacheFileData());
		fds.setCompressSegments(compressSegments);
		PDOMFactory pf = collection.getPDOMFactory();
		pf.setMaintainStructureIndex(pdomFactory.getMaintainStructureIndex());
		return collection;
	}
	
	// PDOM COLLECTION
	public PDOMCollection createPdomCollection(File file) throws DataServerException {
		PDOMCollection collection = new PDOMCollectionFactory().create(file);
		if(collection==null) return null;
		FileDataServerFactory fds = collection.getFileDataServerFactory();
		fds.setCacheFileData(dataServerFactory.getCacheFileData());
		fds.setCompressSegments(compressSegments);
		PDOMFactory pf = collection.getPDOMFactory();
		pf.setMaintainStructureIndex(pdomFactory.getMaintainStructureIndex());
		return collection;
	}
	
	// PDOM FACTORY
	public PDOMFactory getPdomFactory() {
		return pdomFactory;
	}

	// XML SERIALIZER
	public Serializer createXmlSerializerForFile(File file) throws SerializerException, IOException {
		return createXmlSerializer(new BufferedOutputStream(new FileOutputStream(file.getAbsolutePath())));
	}

	// XML SERIALIZER FOR OUTPUT STREAM
	public Serializer createXmlSerializer(OutputStream out) throws SerializerException, IOException {
		// The serializer factory is shared, so configuring it and creating the serializer happen
		// under one lock; without it another thread could change encoding or indentation between
		// the two steps. Indentation is a tab when indent is on and none otherwise.
		synchronized(xmlSerializerFactory) {
			xmlSerializerFactory.setMimeEncoding(encoding);
			xmlSerializerFactory.setIndentationString(indent?"\t":null);
			xmlSerializerFactory.setWriteProlog(true);
			return xmlSerializerFactory.newSerializer(out);
		}
	}
	
	// HTML SERIALIZER FOR FILE
	public Serializer createHtmlSerializerForFile(File file) throws SerializerException, IOException {
		return createHtmlSerializer(new BufferedOutputStream(new FileOutputStream(file.getAbsolutePath())));
	}

	// HTML SERIALIZER FOR OUTPUT STREAM
	public Serializer createHtmlSerializer(OutputStream out) throws SerializerException, IOException {
		synchronized(htmlSerializerFactory) {
			// HTML output gets the encoding and a prolog but no indentation setting.
			htmlSerializerFactory.setMimeEncoding(encoding);
			htmlSerializerFactory.setWriteProlog(true);
			return htmlSerializerFactory.newSerializer(out);
		}
	}
	
	
	// TEXT BUFFER
	public StringWriter createStringWriter() {
		// The size is in kilobytes: the default of 50 passes 51,200 to LimitedStringWriter.
		return new LimitedStringWriter(bufferSizeKb * 1024);
	}

	// XML SERIALIZER FOR TEXT BUFFER
	public Serializer createXmlSerializerForWriter(Writer writer, boolean saveDocument)
			throws SerializerException, IOException {
		synchronized(xmlSerializerFactory) {
			// No prolog is written here. Indentation comes from indentDocument when saving a whole
			// document and from indentFragment otherwise. The encoding is not set, so it is
			// whatever the last createXmlSerializer call or the factory default left.
			xmlSerializerFactory.setWriteProlog(false);

			if(saveDocument)
				xmlSerializerFactory.setIndentationString(indentDocument?"\t":null);
			else
				xmlSerializerFactory.setIndentationString(indentFragment?"\t":null);

			return xmlSerializerFactory.newSerializer(writer);
		}
	}


	// CREATE DTD NODES
	public boolean isCreateDtdNodes() {
		return createDtdNodes;
	}

	public void setCreateDtdNodes(boolean create) {
		createDtdNodes = create;
		pdomParserFactory.setCreateDTDNodes(create);
	}

	
	// SAVE SETTINGS
	final void writeSettings(DataOutputStream out) throws IOException {
		// The order must match readSettings exactly: signature, fourteen booleans, two ints, then
		// five strings; a change on one side shifts every later value on the other.
		out.writeUTF(WB_SIGNATURE);
		out.writeBoolean(isAutoUpdateDom());
		out.writeBoolean(isCreateDtdNodes());
		out.writeBoolean(isCompressSegments());
		out.writeBoolean(isMaintainStructureIndex());
		out.writeBoolean(isExpandEntityReferences());
		out.writeBoolean(isIndentFragment());
		out.writeBoolean(isIndentDocument());
		out.writeBoolean(isKeepCdata());
		out.writeBoolean(isKeepComments());
		out.writeBoolean(isIndent());
		out.writeBoolean(isCacheFileData());
		out.writeBoolean(isKeepSourceText());
		out.writeBoolean(isValidating());
		out.writeBoolean(isNamespaceAware());
		out.writeInt(getBufferSizeKb());
		out.writeInt(getWhitespacePolicy());
		out.writeUTF(getEncoding());
		out.writeUTF(getWorkingDirectory());
		out.writeUTF(getOutputDirectory());
		out.writeUTF(getHtmlViewerCommand());
		out.writeUTF(getPdfViewerCommand());
	}
	
	// LOAD SETTINGS
	final void readSettings(DataInputStream in) throws IOException {
		// A wrong signature throws before any setter runs; a failure further on leaves the values
		// read so far already applied. Each setter also pushes its value into the factories.
		if(!in.readUTF().equals(WB_SIGNATURE))
			throw new IOException("Wrong file format in saved settings.");
		setAutoUpdateDom(in.readBoolean());
		setCreateDtdNodes(in.readBoolean());
		setCompressSegments(in.readBoolean());
		setMaintainStructureIndex(in.readBoolean());
		setExpandEntityReferences(in.readBoolean());
		setIndentFragment(in.readBoolean());
		setIndentDocument(in.readBoolean());
		setKeepCdata(in.readBoolean());
		setKeepComments(in.readBoolean());
		setIndent(in.readBoolean());
		setCacheFileData(in.readBoolean());
		setKeepSourceText(in.readBoolean());
		setValidating(in.readBoolean());
		setNamespaceAware(in.readBoolean());
		setBufferSizeKb(in.readInt());
		setWhitespacePolicy(in.readInt());
		setEncoding(in.readUTF());
		setWorkingDirectory(in.readUTF());
		setOutputDirectory(in.readUTF());
		setHtmlViewerCommand(in.readUTF());
		setPdfViewerCommand(in.readUTF());
	}

	// WORKING DIRECTORY
	public String getWorkingDirectory() {
		return workingDirectory;
	}
	
	public void setWorkingDirectory(String string) {
		// A path that does not exist, such as a saved directory that has since been removed,
		// becomes the empty string instead of being kept.
		if(!(new File(string)).exists()) string="";
		workingDirectory = string;
	}

	// OUTPUT DIRECTORY
	public String getOutputDirectory() {
		return outputDirectory;
	}

	public void setOutputDirectory(String string) {
		if(!(new File(string)).exists()) string="";
		outputDirectory = string;
	}

	// PDF VIEWER
	public String getPdfViewerCommand() {
		return pdfViewerCommand;
	}

	public void setPdfViewerCommand(String string) {
		pdfViewerCommand = string;
	}

	// HTML VIEWER
	public String getHtmlViewerCommand() {
		return htmlViewerCommand;
	}

	public void setHtmlViewerCommand(String string) {
		htmlViewerCommand = string;
	}
}
