package javax.baja.ui.util;

import java.util.Map;

/** Stand-in for the workbench's UiLexicon: the texts of the user interface module. */
public final class UiLexicon
{
  public static UiLexicon bajaui() { return BAJAUI; }

  private UiLexicon(Map<String, String> texts) { this.texts = texts; }

  public String getText(String key) { return texts.getOrDefault(key, key); }

  private static final UiLexicon BAJAUI = new UiLexicon(Map.of("dialog.ok", "OK", "dialog.cancel", "Cancel"));

  private final Map<String, String> texts;
}
