package leica.disto.transferBLE;

/*
ExcelPosition contains position in Grid and Excel data
 */

class ExcelPosition
{

    private final int kMaxRows;   // maximum number of rows
    private final int kMaxCols;   // maximum number of columns

    private int m_GridViewposition; // Grid position 0 ... grid_size-1 in GridView
    private int m_GridPosX;         // 0 ... m_nSizeGridViewX-1
    private int m_GridPosY;         // 0 ... m_nSizeGridViewY-1

    int m_nExcelDataSizeX;         // Excel data size
    int m_nExcelDataSizeY;         // Excel data size
    private int m_nExcelDataGridViewXOffset;   // Offset (m_nExcelDataGridViewXOffset + m_GridPosX) is pos in Excel values
    private int m_nExcelDataGridViewYOffset;   // Offset (m_nExcelDataGridViewYOffset + m_GridPosY) is pos in Excel values
    int m_nSizeGridViewX;          // number of columns in the GridView
    int m_nSizeGridViewY;          // number of rows in the GridView
    /**
     * This class only ever sets this flag to true; nothing here resets it.
     */
    boolean m_bOffsetChanged;

    /**
     * Nothing in this class sets the grid sizes. They are package fields and stay zero until
     * assigned from outside, and with a zero width every non-negative move in setGridPosX scrolls
     * instead of moving the cursor.
     */
    ExcelPosition()
    {
        // The column limit caps both setGridPosX and scrollRight; the row limit is checked only by
        // scrollDown.
        kMaxRows = 65536;
        kMaxCols = 255;
        m_GridViewposition = 0;
        m_GridPosX = 1;
        m_GridPosY = 1;
        m_nExcelDataSizeX = 0;
        m_nExcelDataSizeY = 0;
        m_nExcelDataGridViewXOffset = 0;
        m_nExcelDataGridViewYOffset = 0;
        m_nSizeGridViewX = 0;
        m_nSizeGridViewY = 0;
        m_bOffsetChanged = false;
    }

    /**
     * Resets offsets and data size only; the grid cursor, the grid sizes and m_bOffsetChanged are
     * kept.
     */
    void clearExcelDataInfo()
    {
        m_nExcelDataGridViewXOffset = 0;
        m_nExcelDataGridViewYOffset = 0;
        m_nExcelDataSizeX = 0;
        m_nExcelDataSizeY = 0;
    }

    /**
     * Splits a row-major linear index into column and row. Example: width 4 and nPos 10 give
     * column 2, row 2. With width zero the column is left at nPos and the row is unchanged.
     */
    void setGridPos(int nPos)
    {
        m_GridViewposition = nPos;
        m_GridPosX = m_GridViewposition;

        if(m_nSizeGridViewX > 0)
        {
            m_GridPosX = nPos % m_nSizeGridViewX;
        }

        if(m_nSizeGridViewX > 0)
        {
            m_GridPosY = (nPos - m_GridPosX) / m_nSizeGridViewX;
        }
    }

    // moves inside the grid, or scrolls the column offset when x leaves it
    void setGridPosX(int x)
    {
        // A target inside 0..width-1 moves the cursor and recomputes the linear position. Past
        // either edge the cursor column and linear position stay put, and the view offset scrolls
        // instead.
        if(x >= 0)
        {
            if(x < m_nSizeGridViewX)
            {
                m_GridPosX = x;
                m_GridViewposition = m_GridPosY * m_nSizeGridViewX + m_GridPosX;
            }
            else
            {
                m_bOffsetChanged = true;
                // Scrolls by the overshoot: with width 5, the cursor at 4 and x 5, the offset
                // grows by 1.
                m_nExcelDataGridViewXOffset += (x - m_GridPosX);

                // Keeps the view inside kMaxCols columns; with width 10 the offset is capped at
                // 245.
                if(m_nExcelDataGridViewXOffset + m_nSizeGridViewX >= kMaxCols)
                {
                    // End of column is reached
                    m_nExcelDataGridViewXOffset = kMaxCols - m_nSizeGridViewX;
                }
            }
        }
        else
        {
            // Scrolling left stops at offset 0, and at offset 0 nothing changes and the flag is
            // not set. Example: offset 2 with x -3 clamps to 0.
            if(m_nExcelDataGridViewXOffset > 0)
            {
                m_bOffsetChanged = true;
                if((m_nExcelDataGridViewXOffset + x) >= 0)
                {
                    m_nExcelDataGridViewXOffset += x;
                }
                else
                {
                    m_nExcelDataGridViewXOffset = 0;
                }
            }
        }
    }

    // moves inside the grid, or scrolls the row offset when y leaves it
    void setGridPosY(int y)
    {
        if(y >= 0)
        {
            if(y < m_nSizeGridViewY)
            {
                m_GridPosY = y;
                m_GridViewposition = m_GridPosY * m_nSizeGridViewX + m_GridPosX;
            }
            else
            {
                m_bOffsetChanged = true;
                // There is no kMaxRows cap on this path, unlike the column case.
                m_nExcelDataGridViewYOffset += (y - m_GridPosY);
            }
        }
        else
        {
            if(m_nExcelDataGridViewYOffset > 0)
            {
                m_bOffsetChanged = true;
                if((m_nExcelDataGridViewYOffset + y) >= 0)
                {
                    m_nExcelDataGridViewYOffset += y;
                }
                else
                {
                    m_nExcelDataGridViewYOffset = 0;
                }
            }
        }
    }


    // position in Grid, range 0 .. grid size-1
    int getGridPosition()
    {
        return m_GridViewposition;
    }


    // Grid size
    int getGridSize() { return m_nSizeGridViewX * m_nSizeGridViewY; }

    // position in excel matrix
    int getExcelPosX()
    {
        int x = m_GridPosX+m_nExcelDataGridViewXOffset;
        // Clamped so a negative sum is reported as column 0.
        if (x < 0) x = 0;
        return x;
    }

    int getExcelPosY()
    {
        int y = m_GridPosY+m_nExcelDataGridViewYOffset;
        if (y < 0) y = 0;
        return y;
    }

    // position axis in excel matrix
    int getExcelViewXmin()
    {
        return m_nExcelDataGridViewXOffset;
    }

    int getExcelViewXmax()
    {
        // Exclusive bound: offset 3 with width 5 gives 8, the visible columns being 3 to 7.
        return m_nExcelDataGridViewXOffset + m_nSizeGridViewX;
    }

    int getExcelViewYmin()
    {
        return m_nExcelDataGridViewYOffset;
    }

    int getExcelViewYmax()
    {
        return m_nExcelDataGridViewYOffset + m_nSizeGridViewY;
    }


    // position in Grid
    int getGridPosFromExcelXY(int x, int y)
    {
        // Inverse of the offset mapping and not clamped, so data cells outside the view give
        // positions below 0 or at or past the grid size. Example: offset (2,10), width 5 and cell
        // (4,12) give row 2, column 2, position 12.
        int column = x - m_nExcelDataGridViewXOffset;
        int row = y - m_nExcelDataGridViewYOffset;
        int ret = (row * m_nSizeGridViewX) + column;
        return ret;
    }

    int setGridPosFromExcelXY()
    {
        m_GridViewposition = getGridPosFromExcelXY(getExcelPosX(), getExcelPosY());
        return m_GridViewposition;
    }

    void up()
    {
        setGridPosY(m_GridPosY-1);
    }

    void down()
    {
        setGridPosY(m_GridPosY+1);
    }

    void left()
    {
        // At column 0 this passes -1, which scrolls the view one column left instead of moving the
        // cursor.
        setGridPosX(m_GridPosX-1);
    }

    void right()
    {
        // At the last column this passes the width, which scrolls one column right.
        setGridPosX(m_GridPosX+1);
    }

    void scrollUp()
    {
        // Only an actual move sets m_bOffsetChanged.
        if(m_nExcelDataGridViewYOffset > 0)
        {
            m_nExcelDataGridViewYOffset--;
            m_bOffsetChanged = true;
        }
        else
        {
            m_nExcelDataGridViewYOffset = 0;
        }
    }

    void scrollDown()
    {
        // Stops once the last visible row would reach kMaxRows; with 20 visible rows the offset
        // tops out at 65516.
        if(m_nExcelDataGridViewYOffset + m_nSizeGridViewY < kMaxRows)
        {
            m_nExcelDataGridViewYOffset++;
            m_bOffsetChanged = true;
        }
    }

    void scrollRight()
    {
        if(m_nExcelDataGridViewXOffset + m_nSizeGridViewX < kMaxCols)
        {
            m_nExcelDataGridViewXOffset++;
            m_bOffsetChanged = true;
        }
    }

    void scrollLeft()
    {
        if(m_nExcelDataGridViewXOffset > 0)
        {
            m_nExcelDataGridViewXOffset--;
            m_bOffsetChanged = true;
        }
        else
        {
            m_nExcelDataGridViewXOffset = 0;
        }
    }


    @Override
    public String toString()
    {
        String res = String.format("Gridsize %d %d, PosXY %d %d, Pos %d, ExcelSizeXY %d %d, Offset %d %d, bOffsetChanged %b",
                m_nSizeGridViewX, m_nSizeGridViewY,
                m_GridPosX, m_GridPosY, m_GridViewposition,
                m_nExcelDataSizeX, m_nExcelDataSizeY,
                m_nExcelDataGridViewXOffset, m_nExcelDataGridViewYOffset,
                m_bOffsetChanged);

        return res;
    }


}
