package app.reader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The AI answer is shown through MathTextFormatter.toPlainText: its regex passes hand each match
 * to RecordTransform, and its symbol tables are built from pairs.
 */
public class MathTextFormatterTest {
    @Test
    public void markdownAndInlineMathBecomePlainText() {
        assertEquals("◆ 结果\n重点 是 x² + α 和 code，见 文档",
                MathTextFormatter.toPlainText("## 结果\n**重点** 是 $x^2 + \\alpha$ 和 `code`，见 [文档](https://a.b)"));
        assertEquals("旧 新 n₁", MathTextFormatter.toPlainText("~~旧~~ __新__ \\(n_1\\)"));
    }

    @Test
    public void displayMathGetsItsOwnLinesWithFractionsSetsAndUnmappedScripts() {
        // "ab" has no superscript letters, so it is kept as ^(ab).
        assertEquals("前\n\n(a+b)⁄2 ∈ ℝ, x^(ab)",
                MathTextFormatter.toPlainText("前\n$$\\frac{a+b}{2} \\in \\mathbb{R}, x^{ab}$$"));
        // A braced script whose characters all have script forms becomes those forms.
        assertEquals("x¹⁰ + a₁₂", MathTextFormatter.toPlainText("$x^{10} + a_{12}$"));
    }
}
