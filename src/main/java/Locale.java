/**
 * Holds the Russian user-interface strings as static constants: command labels, help text and
 * about text. It also turns single-byte encoded text into Java strings with decodeString.
 */
public class Locale { 
    final static String QUIT = "Выход"; 
    final static String BACK = "Назад"; 
    final static String ZOOM_IN = "Увеличить"; 
    final static String ZOOM_OUT = "Уменьшить"; 
    final static String SEARCH = "Поиск"; 
    final static String SELECT = "Выбрать"; 
    final static String OBJECTS = "Объекты"; 
    final static String OPTIONS = "Настройки"; 
    final static String SAVE = "Сохранить"; 
    final static String SEARCH_PATTERN =  "Префикс улицы"; 
    final static String SEARCH_RESULT =  "Результат поиска"; 
    final static String OBJECTS_LIST =  "Список объектов"; 
    final static String RESET = "Общий план"; 
    final static String HELP = "Помощь"; 
    final static String ABOUT = "О программе";

    /**
     * Each bracketed digit matches a key case handled in MapCanvas.keyPressed. For example, [1]
     * calls decrease and [9] toggles showNames.
     */
    final static String HELP_TEXT = 
	"Управление:\n" +
        "[1] уменьшить\n" +
	"[2] вверх\n" +
	"[3] увеличить\n" +
	"[4] налево\n" +
	"[5] поиск\n" +
	"[6] направо\n" +
	"[7] показать список объектов\n" +
	"[8] вниз\n" +
        "[9] режим отображения названий\n" +
        "[0] общий план\n";

    final static String ABOUT_TEXT = 
        "MobileMap Сыктывкар 1.2.\n\n" + 
        "Создана на основе MobileMap (http://www.maps.example/~author)\n" +
        "Разработка - Иван Петров - 2006 г.\n" +
        "e-mail: mapauthor@mail.example\n";


    /**
     * Maps each byte to exactly one char, so the result is as long as the input. Non-negative
     * bytes pass through unchanged, and -88 and -72 become U+0401 and U+0451. Any other negative b
     * becomes ((b & 0x7F) - 0x30) | 0x0400. For example, -64 (0xC0) gives 0x40 - 0x30 = 0x10, so
     * U+0410.
     */
    static String decodeString(byte[] body) 
        {
            char[] chars = new char[body.length];
            for (int i = 0; i < body.length; i++) {
                int b = body[i];
                chars[i] = (char)(b >= 0 ? b
                                  : b == -88 ? 1025 
                                  : b == -72 ? 1105
                                  : ((b & 0x7F) - 0x30) | 0x0400);
            }
            return new String(chars);
        }
}
