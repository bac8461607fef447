/*
 * Defines the integer kind of each token the COBOL lexer and parser deal with, from EOF at 0 to
 * COBOL_WORD at 239. It also defines the lexical state DEFAULT and tokenImage, a table of
 * printable texts indexed by kind. Code compares token kinds against these numbers, and
 * tokenImage[kind] gives the text to show for a kind. Kind numbers and table positions must stay
 * in step, because each number is the index of its own entry.
 */
package com.melnero.legacymetadata.fd.javaImpl;

public interface IwCobolParserConstants {

  /**
   * Kind 0 marks the end of input, and tokenImage[0] is "<EOF>".
   */
  int EOF = 0;
  /**
   * EOL's image is the newline character, the same character CobolPreprocessor writes after each
   * kept line.
   */
  int EOL = 1;
  /**
   * Kinds 2 to 6 appear in angle brackets in tokenImage, so they are pattern tokens rather than
   * one fixed spelling.
   */
  int SPACECHAR = 2;
  int SPACE_SEPARATOR = 3;
  int COMMA_SEPARATOR = 4;
  /**
   * DOT (5) is a pattern token, and the literal "." is DOTCHAR (224); they are two distinct kinds.
   */
  int DOT = 5;
  int COMMENT = 6;
  /**
   * Reserved words start here and run to ZEROES at 213. tokenImage shows each in lower case within
   * quotes, so tokenImage[ANY] is the quoted word any.
   */
  int ANY = 7;
  int ALL = 8;
  int ARE = 9;
  int ASCENDING = 10;
  int BINARY = 11;
  int BLANK = 12;
  int BY = 13;
  int CH = 14;
  int CHARACTER = 15;
  int CHARACTERS = 16;
  int COMMA = 17;
  int COMMON = 18;
  int COMMUNICATION = 19;
  /**
   * Each spelling has its own kind: COMP through COMP_5 are 20 to 25 and COMPUTATIONAL through
   * COMPUTATIONAL_5 are 26 to 31. Treating a short and a long spelling alike therefore means
   * testing both kinds.
   */
  int COMP = 20;
  int COMP_1 = 21;
  int COMP_2 = 22;
  int COMP_3 = 23;
  int COMP_4 = 24;
  int COMP_5 = 25;
  int COMPUTATIONAL = 26;
  int COMPUTATIONAL_1 = 27;
  int COMPUTATIONAL_2 = 28;
  int COMPUTATIONAL_3 = 29;
  int COMPUTATIONAL_4 = 30;
  int COMPUTATIONAL_5 = 31;
  int COMPUTE = 32;
  int CONTAINS = 33;
  int CONTENT = 34;
  int CONTINUE = 35;
  int CONTROL = 36;
  int CONTROLS = 37;
  int CONVERTING = 38;
  int COPY = 39;
  int CORR = 40;
  int CORRESPONDING = 41;
  int COUNT = 42;
  int CURRENCY = 43;
  int DATA = 44;
  int DATE = 45;
  /**
   * DATE_FORMAT's image is the two words "date format" separated by a space, not a hyphen.
   */
  int DATE_FORMAT = 46;
  int DEPENDING = 47;
  int DESCENDING = 48;
  int DISPLAY = 49;
  int DISPLAY_1 = 50;
  int DIVIDE = 51;
  int DIVISION = 52;
  int DOWN = 53;
  int DUPLICATES = 54;
  int DYNAMIC = 55;
  int EQUAL = 56;
  int ERROR = 57;
  int ESI = 58;
  int EVERY = 59;
  int EXCEPTION = 60;
  int EXIT = 61;
  int EXTEND = 62;
  int EXTERNAL = 63;
  int FD = 64;
  int FILE = 65;
  int FILE_CONTROL = 66;
  int FILLER = 67;
  int FINAL = 68;
  int FIRST = 69;
  int FOOTING = 70;
  int FOR = 71;
  int FROM = 72;
  int FUNCTION = 73;
  /**
   * FUNCTIONP's image is "function-pointer", and PPOINTER at 120 has the image
   * "procedure-pointer".
   */
  int FUNCTIONP = 74;
  int GLOBAL = 75;
  int HEADING = 76;
  int HIGH_VALUE = 77;
  int HIGH_VALUES = 78;
  int INDEX = 79;
  int INDEXED = 80;
  int IN = 81;
  int IS = 82;
  int JUST = 83;
  int JUSTIFIED = 84;
  int KEY = 85;
  int LEADING = 86;
  int LEFT = 87;
  int LOW_VALUE = 88;
  int LOW_VALUES = 89;
  int NATIVE = 90;
  int NEGATIVE = 91;
  int NULL = 92;
  int NULLS = 93;
  int NUMBER = 94;
  int NUMERIC = 95;
  int NUMERIC_EDITED = 96;
  int OCCURS = 97;
  int OF = 98;
  int OFF = 99;
  int OMITTED = 100;
  int ON = 101;
  int OPEN = 102;
  int OPTIONAL = 103;
  int OR = 104;
  int ORDER = 105;
  int ORGANIZATION = 106;
  int OTHER = 107;
  int OUTPUT = 108;
  int OVERFLOW = 109;
  int PACKED_DECIMAL = 110;
  int PADDING = 111;
  int PAGE = 112;
  int PAGE_COUNTER = 113;
  int PF = 114;
  int PH = 115;
  int PIC = 116;
  int PICTURE = 117;
  int PLUS = 118;
  int POINTER = 119;
  int PPOINTER = 120;
  int POSITION = 121;
  int POSITIVE = 122;
  int PRINTING = 123;
  int PROCEDURE = 124;
  int PROCEDURES = 125;
  int PROCEED = 126;
  int PROGRAM = 127;
  int PROGRAM_ID = 128;
  int PROGRAM_STATUS = 129;
  int PROMPT = 130;
  int PROTECTED = 131;
  int PURGE = 132;
  int QUEUE = 133;
  int QUOTE = 134;
  int QUOTES = 135;
  int RANDOM = 136;
  int ROUNDED = 137;
  int REDEFINES = 138;
  int RENAMES = 139;
  int RIGHT = 140;
  int SEGMENT = 141;
  int SEGMENT_LIMIT = 142;
  int SELECT = 143;
  int SEND = 144;
  int SENTENCE = 145;
  int SEPARATE = 146;
  int SEQUENCE = 147;
  int SEQUENTIAL = 148;
  int SET = 149;
  int SHARED = 150;
  int SHIFT_IN = 151;
  int SHIFT_OUT = 152;
  int SIGN = 153;
  int SIZE = 154;
  int SORT = 155;
  int SORT_CONTROL = 156;
  int SORT_CORE_SIZE = 157;
  int SORT_FILE_SIZE = 158;
  int SORT_MERGE = 159;
  int SORT_MESSAGE = 160;
  int SORT_MODE_SIZE = 161;
  int SORT_RETURN = 162;
  int SOURCE = 163;
  int SOURCE_COMPUTER = 164;
  int SPACE = 165;
  int SPACES = 166;
  int SPECIAL_NAMES = 167;
  int STANDARD = 168;
  int STANDARD_1 = 169;
  int STANDARD_2 = 170;
  int START = 171;
  int STATUS = 172;
  int STOP = 173;
  int STRING = 174;
  int SUB_QUEUE_1 = 175;
  int SUB_QUEUE_2 = 176;
  int SUB_QUEUE_3 = 177;
  int SUBTRACT = 178;
  int SUM = 179;
  int SUPPRESS = 180;
  int SYMBOLIC = 181;
  int SYNC = 182;
  int SYNCHRONIZED = 183;
  int TALLY = 184;
  int TALLYING = 185;
  int TAPE = 186;
  int TERMINAL = 187;
  int TERMINATE = 188;
  int TEST = 189;
  int TEXT = 190;
  int THAN = 191;
  int THEN = 192;
  int THROUGH = 193;
  int THRU = 194;
  int TIME = 195;
  int TIMES = 196;
  int TO = 197;
  int TOP = 198;
  int TRAILING = 199;
  int TRUE = 200;
  int TYPE = 201;
  int UNSTRING = 202;
  int USAGE = 203;
  int USE = 204;
  int USING = 205;
  int VALUE = 206;
  int VALUES = 207;
  int VARYING = 208;
  int WRITE = 209;
  int WHEN = 210;
  int ZERO = 211;
  int ZEROS = 212;
  int ZEROES = 213;
  /**
   * HEXNUMBER is a pattern token, shown as "<HEXNUMBER>".
   */
  int HEXNUMBER = 214;
  /**
   * Levels 66, 77 and 88 each have their own kind, with the fixed images "66", "77" and "88".
   * These are separate from the general LEVEL_NUMBER pattern at 218.
   */
  int LEVEL_66 = 215;
  int LEVEL_77 = 216;
  int LEVEL_88 = 217;
  int LEVEL_NUMBER = 218;
  /**
   * INTEGER is its own pattern kind, distinct from LEVEL_NUMBER.
   */
  int INTEGER = 219;
  /**
   * Kinds 220 to 237 are punctuation and operator characters or short pairs of them. Each image is
   * the characters themselves in quotes, so tokenImage[221] is "(".
   */
  int MINUSCHAR = 220;
  int LPARENCHAR = 221;
  int RPARENCHAR = 222;
  int COLONCHAR = 223;
  int DOTCHAR = 224;
  int COMMACHAR = 225;
  /**
   * DOUBLEDQUOTECHAR's image is two double quotes side by side, and QUOTECHAR's is a single one.
   * DOUBLEDAPOSTROPHE and APOSTROPHE pair up the same way with apostrophes.
   */
  int DOUBLEDQUOTECHAR = 226;
  int QUOTECHAR = 227;
  int DOUBLEDAPOSTROPHE = 228;
  int APOSTROPHE = 229;
  int PLUSCHAR = 230;
  int SLASHCHAR = 231;
  int DOLLARCHAR = 232;
  /**
   * The two-character operators "<=" and ">=" are separate kinds from the one-character "<" and
   * ">".
   */
  int LESSTHANOREQUAL = 233;
  int LESSTHANCHAR = 234;
  int MORETHANOREQUAL = 235;
  int MORETHANCHAR = 236;
  int EQUALCHAR = 237;
  /**
   * QUOTEDSTRING and the following COBOL_WORD are both pattern tokens, and COBOL_WORD at 239 is
   * the highest kind number.
   */
  int QUOTEDSTRING = 238;
  int COBOL_WORD = 239;

  /**
   * DEFAULT is a lexical state number, not a token kind, so its value 0 does not clash with EOF.
   */
  int DEFAULT = 0;

  /**
   * Entry i describes kind i. Quoted text is a fixed spelling and angle-bracket text names a
   * pattern, so a new kind needs its entry at the matching position.
   */
  String[] tokenImage = {
    "<EOF>",
    "\"\\n\"",
    "<SPACECHAR>",
    "<SPACE_SEPARATOR>",
    "<COMMA_SEPARATOR>",
    "<DOT>",
    "<COMMENT>",
    "\"any\"",
    "\"all\"",
    "\"are\"",
    "\"ascending\"",
    "\"binary\"",
    "\"blank\"",
    "\"by\"",
    "\"ch\"",
    "\"character\"",
    "\"characters\"",
    "\"comma\"",
    "\"common\"",
    "\"communication\"",
    "\"comp\"",
    "\"comp-1\"",
    "\"comp-2\"",
    "\"comp-3\"",
    "\"comp-4\"",
    "\"comp-5\"",
    "\"computational\"",
    "\"computational-1\"",
    "\"computational-2\"",
    "\"computational-3\"",
    "\"computational-4\"",
    "\"computational-5\"",
    "\"compute\"",
    "\"contains\"",
    "\"content\"",
    "\"continue\"",
    "\"control\"",
    "\"controls\"",
    "\"converting\"",
    "\"copy\"",
    "\"corr\"",
    "\"corresponding\"",
    "\"count\"",
    "\"currency\"",
    "\"data\"",
    "\"date\"",
    "\"date format\"",
    "\"depending\"",
    "\"descending\"",
    "\"display\"",
    "\"display-1\"",
    "\"divide\"",
    "\"division\"",
    "\"down\"",
    "\"duplicates\"",
    "\"dynamic\"",
    "\"equal\"",
    "\"error\"",
    "\"esi\"",
    "\"every\"",
    "\"exception\"",
    "\"exit\"",
    "\"extend\"",
    "\"external\"",
    "\"fd\"",
    "\"file\"",
    "\"file-control\"",
    "\"filler\"",
    "\"final\"",
    "\"first\"",
    "\"footing\"",
    "\"for\"",
    "\"from\"",
    "\"function\"",
    "\"function-pointer\"",
    "\"global\"",
    "\"heading\"",
    "\"high-value\"",
    "\"high-values\"",
    "\"index\"",
    "\"indexed\"",
    "\"in\"",
    "\"is\"",
    "\"just\"",
    "\"justified\"",
    "\"key\"",
    "\"leading\"",
    "\"left\"",
    "\"low-value\"",
    "\"low-values\"",
    "\"native\"",
    "\"negative\"",
    "\"null\"",
    "\"nulls\"",
    "\"number\"",
    "\"numeric\"",
    "\"numeric-edited\"",
    "\"occurs\"",
    "\"of\"",
    "\"off\"",
    "\"omitted\"",
    "\"on\"",
    "\"open\"",
    "\"optional\"",
    "\"or\"",
    "\"order\"",
    "\"organization\"",
    "\"other\"",
    "\"output\"",
    "\"overflow\"",
    "\"packed-decimal\"",
    "\"padding\"",
    "\"page\"",
    "\"page-counter\"",
    "\"pf\"",
    "\"ph\"",
    "\"pic\"",
    "\"picture\"",
    "\"plus\"",
    "\"pointer\"",
    "\"procedure-pointer\"",
    "\"position\"",
    "\"positive\"",
    "\"printing\"",
    "\"procedure\"",
    "\"procedures\"",
    "\"proceed\"",
    "\"program\"",
    "\"program-id\"",
    "\"program-status\"",
    "\"prompt\"",
    "\"protected\"",
    "\"purge\"",
    "\"queue\"",
    "\"quote\"",
    "\"quotes\"",
    "\"random\"",
    "\"rounded\"",
    "\"redefines\"",
    "\"renames\"",
    "\"right\"",
    "\"segment\"",
    "\"segment-limit\"",
    "\"select\"",
    "\"send\"",
    "\"sentence\"",
    "\"separate\"",
    "\"sequence\"",
    "\"sequential\"",
    "\"set\"",
    "\"shared\"",
    "\"shift-in\"",
    "\"shift-out\"",
    "\"sign\"",
    "\"size\"",
    "\"sort\"",
    "\"sort-control\"",
    "\"sort-core-size\"",
    "\"sort-file-size\"",
    "\"sort-merge\"",
    "\"sort-message\"",
    "\"sort-mode-size\"",
    "\"sort-return\"",
    "\"source\"",
    "\"source-computer\"",
    "\"space\"",
    "\"spaces\"",
    "\"special-names\"",
    "\"standard\"",
    "\"standard-1\"",
    "\"standard-2\"",
    "\"start\"",
    "\"status\"",
    "\"stop\"",
    "\"string\"",
    "\"sub-queue-1\"",
    "\"sub-queue-2\"",
    "\"sub-queue-3\"",
    "\"subtract\"",
    "\"sum\"",
    "\"suppress\"",
    "\"symbolic\"",
    "\"sync\"",
    "\"synchronized\"",
    "\"tally\"",
    "\"tallying\"",
    "\"tape\"",
    "\"terminal\"",
    "\"terminate\"",
    "\"test\"",
    "\"text\"",
    "\"than\"",
    "\"then\"",
    "\"through\"",
    "\"thru\"",
    "\"time\"",
    "\"times\"",
    "\"to\"",
    "\"top\"",
    "\"trailing\"",
    "\"true\"",
    "\"type\"",
    "\"unstring\"",
    "\"usage\"",
    "\"use\"",
    "\"using\"",
    "\"value\"",
    "\"values\"",
    "\"varying\"",
    "\"write\"",
    "\"when\"",
    "\"zero\"",
    "\"zeros\"",
    "\"zeroes\"",
    "<HEXNUMBER>",
    "\"66\"",
    "\"77\"",
    "\"88\"",
    "<LEVEL_NUMBER>",
    "<INTEGER>",
    "\"-\"",
    "\"(\"",
    "\")\"",
    "\":\"",
    "\".\"",
    "\",\"",
    "\"\\\"\\\"\"",
    "\"\\\"\"",
    "\"\\\'\\\'\"",
    "\"\\\'\"",
    "\"+\"",
    "\"/\"",
    "\"$\"",
    "\"<=\"",
    "\"<\"",
    "\">=\"",
    "\">\"",
    "\"=\"",
    "<QUOTEDSTRING>",
    "<COBOL_WORD>",
};

}
