/*
 * Four enums that tie DGN constants to integer codes, each with a static SparseArray for reverse
 * lookup through from. Because SparseArray.get yields null for a missing key, from returns null
 * for any code that no constant has.
 */
package com.obtenix.android.dgn.sqlite;

import android.util.SparseArray;

import java.util.EnumSet;

/**
 * Useful subset of the DGN schema
 */
public interface DgnSchema
{
  /** Sources of a DGN view. */
  enum DgnViewSource
  {
    /**
     * Codes are powers of two, so they can be combined as bit flags.
     */
    USER(1), GENERATED(2), PRIVATE(4);

    private final int m_value;

    DgnViewSource(int value)
    {
      m_value = value;
    }

    public int getValue()
    {
      return m_value;
    }

    /**
     * Only exact codes resolve, so from(3) returns null rather than USER and GENERATED.
     */
    public static DgnViewSource from(int value)
    {
      return m_values.get(value);
    }

    /**
     * Filled in the static block, which runs after all constants exist; the size given is only an
     * initial capacity.
     */
    private static final SparseArray<DgnViewSource> m_values;
    static
    {
      m_values = new SparseArray<DgnViewSource>(3);
      for (DgnViewSource e : EnumSet.allOf(DgnViewSource.class))
        m_values.put(e.getValue(), e);
    }
  }

  /** Types of a DGN view.  Possible values can be OR'd together. */
  enum DgnViewType
  {
    /**
     * ALL is the OR of the five flags, 1|2|4|8|16 = 31.
     */
    PHYSICAL(1), DRAWING(2), SHEET(4), PANORAMA(8), COMPONENT(16), ALL(
        PHYSICAL.getValue() | DRAWING.getValue() | SHEET.getValue() | PANORAMA.getValue()
            | COMPONENT.getValue());

    private final int m_value;

    DgnViewType(int value)
    {
      m_value = value;
    }

    public int getValue()
    {
      return m_value;
    }

    /**
     * A combined mask such as 3 (PHYSICAL|DRAWING) has no entry and returns null; only single
     * flags and 31 resolve.
     */
    public static DgnViewType from(int value)
    {
      return m_values.get(value);
    }

    private static final SparseArray<DgnViewType> m_values;
    static
    {
      m_values = new SparseArray<DgnViewType>(6);
      for (DgnViewType e : EnumSet.allOf(DgnViewType.class))
        m_values.put(e.getValue(), e);
    }
  }

  /** Kinds of model iteration. */
  enum ModelIterationType
  {
    /**
     * Flag-style codes 1, 2 and 4, looked up the same way as the view enums.
     */
    ALL(1), MODEL_GUI(2), CELL_GUI(4);

    private final int m_value;

    ModelIterationType(int value)
    {
      m_value = value;
    }

    public int getValue()
    {
      return m_value;
    }

    public static ModelIterationType from(int value)
    {
      return m_values.get(value);
    }

    private static final SparseArray<ModelIterationType> m_values;
    static
    {
      m_values = new SparseArray<ModelIterationType>(3);
      for (ModelIterationType e : EnumSet.allOf(ModelIterationType.class))
        m_values.put(e.getValue(), e);
    }
  }

  /** Types of a DGN model. */
  enum DgnModelType
  {
    /**
     * The codes skip 2, so from(2) returns null.
     */
    PHYSICAL(0), SHEET(1), DRAWING(3), COMPONENT(4);

    private final int m_value;

    DgnModelType(int value)
    {
      m_value = value;
    }

    public int getValue()
    {
      return m_value;
    }

    public static DgnModelType from(int value)
    {
      return m_values.get(value);
    }

    private static final SparseArray<DgnModelType> m_values;
    static
    {
      m_values = new SparseArray<DgnModelType>(4);
      for (DgnModelType e : EnumSet.allOf(DgnModelType.class))
        m_values.put(e.getValue(), e);
    }
  }
}
