package signature2;

import android.graphics.Rect;

import de.melrobex.signoapi.api.STSignatureFieldInfoDTO;

import app.error.StateException;

import pdf.engine.PdfEngine;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the pdf content for signature keywords.
 * The main entry is parseFields.
 * Pattern objects are thread safe, but {@link Matcher} is not, so a new matcher is created per call.
 */
public abstract class SignatureFieldParser {

  /**
   * Attempts to parse the custom content for signatures and places them in a list.
   */
  public static List parseFields(PdfEngine engine) {
    List signatures = new ArrayList();
    engine.setOrigin(5);
    String keywords = engine.getInformation(4);

    SignatureFieldList keywordFields  = null;
    try{
      keywordFields =  parseKeywords(keywords);
      // Text without "sgn" and a StateException from parsing (missing signer or placement, unknown
      // time stamp value) both give an empty list. Number format errors from the placement parsers
      // are not caught here and propagate.
      if (keywordFields == null  || keywordFields.getFields() == null){
        return signatures;
      }
    } catch (StateException e){
        return signatures;
    }


    List<SignatureSpec> fields = keywordFields.getFields();
    for (SignatureSpec spec : fields) {

      FieldPlacement fp= spec.getPlacement();

      //Relative position are computed and potentially more than one
      if (fp.isRelative()) {
        // A first-match placement yields at most one field, and a repeated one yields one field
        // per match found.
        int preloadFields = 1;
        List<PageRect> preloadSignatures = null;

        //Expand matches for repeated position
        //Or single match is added to preloading
        String name=null;
        if (fp.isRepeated()){
          preloadSignatures = findRepeatedPlacements(spec, engine);
          preloadFields=preloadSignatures.size();
        } else {
          preloadSignatures = findFirstPlacement(spec, engine);
          preloadFields=preloadSignatures.size();
          // First-match fields are named signer_index. For example, signer "A" with index 2 gives
          // "A_2".
          name = spec.getSigner()+"_"+(int) spec.getIndex();
        }

        //Generate sequential names for all matches in the page
        for (int j =0; j < preloadFields; j++){
          PageRect preloadSignature = preloadSignatures.get(j);
          STSignatureFieldInfoDTO signatureField = new STSignatureFieldInfoDTO();

          //We assign a matching index for the signatures
          if (fp.isRepeated()){
            // Repeated fields are numbered from 1 in the order matches were found across pages,
            // such as "A_1" and "A_2"; the spec index is not used.
            name=spec.getSigner()+"_"+(j+1);
          }
          signatureField.setName(name);

          signatureField.setSigned(false);
          signatureField.setRequired(spec.getPlacement().isMandatory());
          // The page is 1-based, as set by buildPageRect.
          signatureField.setPage(preloadSignature.getPage());
          Rect rectangle = new Rect(
            preloadSignature.getLeft(),
            preloadSignature.getTop(),
            preloadSignature.getRight(),
            preloadSignature.getBottom());

          signatureField.setRectangle(rectangle);
          signatures.add(signatureField);
        }
      } else {

      //Absolute positions
      STSignatureFieldInfoDTO signatureField = new STSignatureFieldInfoDTO();
      // Absolute fields carry the bare signer name, with no suffix.
      signatureField.setName(spec.getSigner());
      signatureField.setSigned(false);
      signatureField.setRequired(spec.getPlacement().isMandatory());
      signatureField.setPage(spec.getPlacement().getPageNumber());

      // Here both points are absolute corners, truncated toward zero by the int cast (10.9 becomes
      // 10). Relative placements instead treat the second point as a size.
      Rect rectangle = new Rect(
        (int)fp.getTopLeft().getX(),
        (int)fp.getTopLeft().getY(),
        (int)fp.getBottomRight().getX(),
        (int)fp.getBottomRight().getY());
      signatureField.setRectangle(rectangle);

      signatures.add(signatureField);
      }
    }
    return signatures;
  }

  /**
   * Finds every occurrence of the placement label (tag /sgnsignaturekw_r)
   * on pages with exactly one annotation.
   */
  private static List  findRepeatedPlacements(SignatureSpec ss, PdfEngine r) {
    List placements = new ArrayList();
    FieldPlacement placement = ss.getPlacement();
    String keyword = "";

    //The keyword can be with or without quotes

    int pages = r.getPageCount();

    // Page index i is 0-based, and the engine's per-page annotation count takes i + 1.
    for (int i =0; i<pages; i++){
      //Number of annotations
      int anti = r.selectPage(i+1);

      //Only pages with a single annotation are searched
      if (anti != 1){
        continue;
      }

      String lb = r.getPageText(3);

      keyword = extractLabel(placement.getRelativeTo());
      //Remove all spaces to ensure the match
      String noSpaceTerm = keyword.replaceAll(" ", "");
      String term=null;
      boolean found=false;
      // The label as written is tried first, and the space-free form only when the exact one is
      // absent.
      if ((lb != null) && lb.contains(keyword)) {
        term=keyword;
        found=true;
      } else if ((lb != null) && lb.contains(noSpaceTerm)){
        term=noSpaceTerm;
        found=true;
      }

      //For repeating keywords we add recurrent signature fields
      //Keyword failure won't raise an exception
      if (found) {

        // Pattern.quote makes regex characters in the label literal. Every piece but the last ends
        // just before an occurrence.
        String[] lab = lb.split(Pattern.quote(term), -1);
        //Every index n-1 is a complete match
        for (int k =0; k <lab.length-1; k++){
          // The last CRLF-separated line before an occurrence is the comma-separated grid that
          // buildPageRect reads.
          String[] split = lab[k].split("\r\n", -1);
          String grid= split[split.length-1];
          // An occurrence directly after a line break leaves an empty grid and adds no placement.
          if (!grid.isEmpty()){
            placements.add(buildPageRect(grid, placement, i));
          }
        }
      }
    }
    return placements;
  }

  /**
   * Parse a string and return list of signature keywords with placements
   * @throws StateException signature keywords are mandatory
   */
  private static SignatureFieldList parseKeywords(String keywords)
    throws StateException{

    // This is a plain substring test anywhere in the text.
    if (!keywords.contains("sgn"))
      //No signing keywords, ignore the whole section
      return null;

    ArrayList fields=new ArrayList();
    SignatureFieldList fieldLists =  new SignatureFieldList();

    String numberOfSignaturesText = findKeywordValue(keywords, "/sgnsignatures");
    // A missing count means zero signatures and an empty, non-null list. A non-integer count
    // throws NumberFormatException.
    int numberOfSignatures =  numberOfSignaturesText.isEmpty() ? 0 : Integer.parseInt(numberOfSignaturesText);


    //Global position definition
    //----------------------------------------------------------------------------------------------

    //Global time stamp; any value other than 0 overrides sgntimestampforsigfield_i
    String addtimeStamp = findKeywordValue(keywords, "/sgnaddtimestamp");

    //Date format if sgnaddtimestamp = 4 (enter by user)
    String userDateFormat = findKeywordValue(keywords, "/sgndateformatsimple");

    //Stamp date is used as date format when no global time stamp is set
    String stampDate = findKeywordValue(keywords, "/sgnstampdate");

    //For stamp function
    String stampText = findKeywordValue(keywords, "/sgnstamptext");


    //Parse each signature individually
    for (int i = 1; i <= numberOfSignatures; i++) {
      String dateFormat = userDateFormat;

      //Each signature might have its own parameters here
      String signer = findKeywordValue(keywords, "/sgnsigner_" + i);
      // A signer is required for every index from 1 to n, and an empty one aborts the whole parse.
      // Only single quotes are stripped afterwards.
      if (signer.isEmpty()) {
        throw new StateException(
          "Mandatory signer keyword missing! ('/sgnsigner_')");
      } else {
        //Quotes are removed from the signer name
        signer = signer.replace("'", "");
      }

      String customDialogs = findKeywordValue(keywords, "/sgnconfirmdialog_" + i);
      String addEverySigTimeStamp = findKeywordValue(keywords, "/sgntimestampforsigfield_" + i);

      //A global property (sgnaddtimestamp) overrides individual properties for each signature (sgntimestampforsigfield_i)
      //Neither value 0 nor undefined will require a time stamp for those individual field
      boolean timeStamp=false;
      // Precedence: a global sgnaddtimestamp other than 0 wins, then sgnstampdate, then the
      // per-signature value.
      if (!addtimeStamp.isEmpty() && (!"0".equals(addtimeStamp)) ) {
        dateFormat=timestampFormat(addtimeStamp,dateFormat);
        timeStamp=true;

      } else if (!stampDate.isEmpty()){
        dateFormat=stampDate;
        timeStamp=true;
      } else {
        //Per-signature time stamp, ignored when empty or 0
        if (!addEverySigTimeStamp.isEmpty() && (!"0".equals(addEverySigTimeStamp))) {
          dateFormat=timestampFormat(addEverySigTimeStamp,dateFormat);
          timeStamp=true;
        }
      }

      //For the index of this particular signature
      short index = (short) i;

      //Relative position (repeating positions)
      String signatureFieldRelativeKeywordText = findKeywordValue(keywords, "/sgnsignaturekw_r" + i);

      //Relative position (only first match)
      String signatureFieldKeywordText = findKeywordValue(keywords, "/sgnsignaturekw_" + i);

      //Absolute position (fixed place)
      String signatureFieldText = findKeywordValue(keywords, "/sgnsignature_" + i);

      // The index is i narrowed to short, so counts above 32767 wrap.
      SignatureSpec spec=null;

      //Relative position of the signature (repeating each case)
      if (!signatureFieldRelativeKeywordText.isEmpty()) {
        // Only one placement keyword is used per signature: repeated relative first, then
        // first-match relative, then absolute.
        FieldPlacement fieldPlacement = parseRelativePlacement(signatureFieldRelativeKeywordText);
        fieldPlacement.setRepeated(true);
          spec = new SignatureSpec(index,fieldPlacement,signer,customDialogs,stampText,timeStamp,dateFormat);
          fields.add(spec);
      } else if (!signatureFieldKeywordText.isEmpty()) {
      // Signature For tag sgnsignaturekw_x signature will be placed in the first found keyword occurrence

        FieldPlacement fieldPlacement = parseRelativePlacement(signatureFieldKeywordText);
          spec = new SignatureSpec(index,fieldPlacement,signer,customDialogs,stampText,timeStamp,dateFormat);
          fields.add(spec);

      } else if(!signatureFieldText.isEmpty()) {
          FieldPlacement fieldPlacement = parseNumericPlacement(signatureFieldText);
          spec = new SignatureSpec(index,fieldPlacement,signer,customDialogs,stampText,timeStamp,dateFormat);
          fields.add(spec);
      } else {
          throw new StateException(
          "Mandatory signature keyword missing! ('/sgnsignaturekw' or '/sgnsignature') Keywords used: " + keywords);
      }
    }
    fieldLists.setFields(fields);

    return fieldLists;
    }

    /**
     * Extracts the search label from a relative placement expression.
     * Labels might be enclosed in single quotes or double quotes
     */
   private static String extractLabel(String labelRelative){

      String lr = labelRelative.trim();
      //Index of double quotes may identify the position
      String lovc=null;
      String k=null;
      // When a double quote is present, text before the first one is dropped and all double quotes
      // are removed.
      int qIndex=lr.indexOf("\"");
      if (qIndex > -1){
       lovc= lr.substring(qIndex).replaceAll("\"","");
     } else {
       lovc=lr;
      }
      String[] expressions = tokenize(lovc);

      if (expressions.length ==0){
        return "";
      }

      // The label is the last token. For 0 0 100 50 'Sign here' the single-quoted token survives
      // whole, and "Sign here" is returned.
      k=expressions[expressions.length-1];
      //A numeric last token means there is no label
      if (isNumeric(k)){
        return "";
      }
      return k;
    }

    /**
     * Anything Float.valueOf accepts counts as numeric, including forms such as "1e3" or "NaN".
     */
    private static boolean isNumeric(String k){
      Float ff=null;
      try {
        ff=Float.valueOf(k);
      }catch (NumberFormatException ne){
        //Ignore
      }
      return (ff != null);
    }

    private static String[] tokenize(String cns){
      Matcher m = tokenPattern.matcher(cns);
      ArrayList tokens = new ArrayList();
      while (m.find()) {
        String rn = null;
        String kr = m.group(0);
        if (kr == null) {
          rn = kr;
          return new String[0];
        } else {
          // Single quotes are stripped from each token, while a double-quoted token keeps its
          // quotes. For example, a 'b c' d gives a, b c and d.
          rn = kr.replace("'","");
        }
        tokens.add(rn);
      }

      return (String[]) tokens.toArray(new String[]{});
    }

  //Splits on spaces unless they are enclosed in single or double quotes
  private static final Pattern tokenPattern =
    Pattern.compile (
        "[^\\s\"']+"
            +"|"+"\"([^\"]*)\""
            +"|"+"'([^']*)'"
            );

    /**
     * Strategy parsing the context for the given keyword
     */
    private static String findKeywordValue(String conventions, String kw) {

      // The value is the text between the first '{' and the first '}' after the keyword;
      // "/sgnsignatures {2}" gives "2". A keyword that is present must be followed by a brace
      // pair.
      int kwIndex=conventions.indexOf(kw);
      int qw = conventions.lastIndexOf(kw);

      // Differing first and last positions mean the keyword occurs more than once, as when
      // "/sgnsigner_1" is a prefix of "/sgnsigner_10". The piece continuing with a space or '{'
      // belongs to the exact keyword. split reads kw as a regex, and the keywords used here
      // contain no regex metacharacters.
      if (kwIndex != qw){

        String[] split = conventions.split(kw);

        for (int i =1; i <split.length;i++){

          if ((split[i].charAt(0) == ' ')
              || (split[i].charAt(0) == '{') ) {
            return split[i].substring(split[i].indexOf('{') + 1, split[i].indexOf('}'));

          }
        }
      }

      // Otherwise the first occurrence is used, and an absent keyword gives "".
      if (kwIndex >= 0) {
        conventions = conventions.substring(kwIndex);
        return conventions.substring(conventions.indexOf('{') + 1, conventions.indexOf('}'));
      }

      return "";
    }

    private static FieldPlacement parseRelativePlacement(String relativePlacement) {

    /*
    Expected tokens of a relative position:
        [mandatory] x1 y1 x2 y2 [label]
    where the mandatory flag and the trailing label are optional
     */

      String rp= relativePlacement.trim();

      //Index of double quotes may identify the position
      int qIndex=rp.indexOf("\"");
      String rq= qIndex > -1 ? rp.substring(qIndex).replaceAll("\"",""):rp;


      String[] expressions = tokenize(rq);
      String av = expressions[expressions.length-1];

      //There is optional Expression
      if (!isNumeric(av)) {
        // A trailing non-numeric token is the label and is not counted as a coordinate.
        expressions = withoutLast(expressions);
      }

      boolean required=true;
      float x1, y1, x2, y2;
      // With five numbers, the first is the mandatory flag, and exactly 1 means mandatory.
      // Otherwise the first four are x1 y1 x2 y2 and mandatory stays true; fewer than four throws
      // ArrayIndexOutOfBoundsException.
      if (expressions.length == 5)  {
        required = (Float.parseFloat(expressions[0]) == 1);
        x1 = Float.parseFloat(expressions[1]);
        y1 = Float.parseFloat(expressions[2]);
        x2 = Float.parseFloat(expressions[3]);
        y2 = Float.parseFloat(expressions[4]);
      } else {
        x1 = Float.parseFloat(expressions[0]);
        y1 = Float.parseFloat(expressions[1]);
        x2 = Float.parseFloat(expressions[2]);
        y2 = Float.parseFloat(expressions[3]);
      }
      // The whole expression, not just the label, is stored as relativeTo, and extractLabel pulls
      // the label back out when searching. x1,y1 are offsets from the found grid position, and
      // x2,y2 are width and height.
      return new FieldPlacement(required, x1, y1, x2, y2,rq);
    }
  /**
   * This works like findRepeatedPlacements but stops at the first page whose first occurrence has
   * a non-empty grid. It returns an empty list when no page has one.
   */
  private static List findFirstPlacement(SignatureSpec ss, PdfEngine r) {
    List placements = new ArrayList();
    FieldPlacement placement = ss.getPlacement();
    String keyword = "";

    //The keyword can be with or without quotes

    int pages = r.getPageCount();

    for (int i = 0; i < pages; i++) {
      //Number of annotations
      int anti = r.selectPage(i + 1);

      //Only pages with a single annotation are searched
      if (anti != 1) {
        continue;
      }

      String lb = r.getPageText(3);

      keyword = extractLabel(placement.getRelativeTo());
      //Remove all spaces to ensure the match
      String noSpaceTerm = keyword.replaceAll(" ", "");

      String term = null;
      boolean found = false;
      if ((lb != null) && lb.contains(keyword)) {
        term = keyword;
        found = true;
      } else if ((lb != null) && lb.contains(noSpaceTerm)) {
        term = noSpaceTerm;
        found = true;
      }
      if (found) {
        String[] lab = lb.split(Pattern.quote(term), -1);
        // lab[0] is the text before the first occurrence. An occurrence at the very start gives an
        // empty grid, and the search moves on to the next page.
        String[] split = lab[0].split("\r\n", -1);
        String grid = split[split.length - 1];

        //Only the first match is used
        if (!grid.isEmpty()) {

          placements.add(buildPageRect(grid, placement, i));

          return placements;
        }
      }
    }
    return placements;
  }

  /**
   * creates a  {@link PageRect} with given parameters
   **/
  private static PageRect buildPageRect(String grid, FieldPlacement placement, int pageNumber) {

    PageRect r = new PageRect();
    // Grid fields 3 and 4 give the origin. For origin 120.7,300.2 with offset (10,5) and size
    // (150,40): left 130, top 305, right 280, bottom 345. Each value is truncated before adding,
    // and fewer than five fields throws.
    String[] split = grid.split(",");

    // The input page is 0-based, and the rectangle stores it 1-based.
    r.setPage(pageNumber + 1);
    r.setLeft((int) Double.parseDouble(split[3]) + (int) placement.getTopLeft().getX());
    r.setTop((int) Double.parseDouble(split[4]) + (int) placement.getTopLeft().getY());
    r.setRight(r.getLeft() + (int) placement.getBottomRight().getX());
    r.setBottom(r.getTop() + (int) placement.getBottomRight().getY());

    return r;
  }

    /**
     * Maps the special time stamp values to a date format
     */
    private static String timestampFormat(String timeStamp, String dateFormat) throws StateException{
		String timeFormat;
      // Value 4 returns the caller's date format unchanged, even when it is empty. Any other
      // unknown value throws, which parseFields turns into an empty result.
      if ("1".equals(timeStamp)) {
        timeFormat = "yyyyMMddHHmmss";
      } else if ("2".equals(timeStamp)) {
        timeFormat = "dd.MM.yyyy HH:mm";
      } else if ("3".equals(timeStamp)) {
        timeFormat = "dd.MM.yyyy HH:mm:ss";
      } else if ("4".equals(timeStamp)) {
          timeFormat = dateFormat;
      } else {
        throw new StateException(
          "Unknown value of the sgnaddtimestamp/sgntimestampforsigfield keyword: " + timeStamp);
      }
      return timeFormat;
    }
    /**
     * Expects at least one element; an empty array gives NegativeArraySizeException.
     */
    private static String[] withoutLast(String[] expressions){
      String[] without=new String[expressions.length-1];
      System.arraycopy(expressions, 0, without, 0 , expressions.length-1);
      return without;
    }

    private static FieldPlacement parseNumericPlacement(String placement) {

    /*
    Format of absolute positions (keyword 'sgnsignature'):
        page mandatory x1 y1 x2 y2
    Coordinates may also use the German number format.
    */

      String p= placement.trim();
      String[] expressions = tokenize(p);
      // The page and the mandatory flag get no German-format fallback, so a bad value there throws
      // NumberFormatException.
      int pageNumber = Integer.parseInt(expressions[0]);
      boolean mandatory = (Float.parseFloat(expressions[1]) == 1);
      float x1;
      float y1;
      float x2;
      float y2;
      try{
        // Plain float syntax is tried first, so "12.5" keeps the dot as decimal point. On failure
        // German format is tried, where "12,5" is 12.5 and "1.234,5" is 1234.5. If that also
        // fails, parseFloat runs again and its NumberFormatException reaches the caller.
        x1=Float.parseFloat(expressions[2]);
      }catch(NumberFormatException nfe){
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.GERMANY);
        Number pv=null;
        try {
           pv = nf.parse(expressions[2]);
          if (pv != null) {
            x1 = pv.floatValue();
          } else {
            x1 = Float.parseFloat(expressions[2]);
          }
        }catch (ParseException pe){
            x1 = Float.parseFloat(expressions[2]);
        }
      }
      try{
        y1=Float.parseFloat(expressions[3]);
      }catch(NumberFormatException nfe){
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.GERMANY);
        Number pv=null;
        try {
           pv = nf.parse(expressions[3]);
          if (pv != null) {
            y1 = pv.floatValue();
          } else {
            y1 = Float.parseFloat(expressions[3]);
          }
        }catch (ParseException pe){
            y1 = Float.parseFloat(expressions[3]);
        }
      }
      try{
        x2=Float.parseFloat(expressions[4]);
      }catch(NumberFormatException nfe){
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.GERMANY);
        Number pv=null;
        try {
           pv = nf.parse(expressions[4]);
          if (pv != null) {
            x2 = pv.floatValue();
          } else {
            x2 = Float.parseFloat(expressions[4]);
          }
        }catch (ParseException pe){
            x2 = Float.parseFloat(expressions[4]);
        }
      }
      try{
        y2=Float.parseFloat(expressions[5]);
      }catch(NumberFormatException nfe){
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.GERMANY);
        Number pv=null;
        try {
           pv = nf.parse(expressions[5]);
          if (pv != null) {
            y2 = pv.floatValue();
          } else {
            y2 = Float.parseFloat(expressions[5]);
          }
        }catch (ParseException pe){
            y2 = Float.parseFloat(expressions[5]);
        }
      }

      // Here x2,y2 are the second corner, not a size.
      return new FieldPlacement(pageNumber, mandatory, x1, y1, x2, y2);
    }
  }
