/*
 * Subclass of ArticlePageFragment that adds nothing and inherits all its behaviour.
 */
package com.dalrotia.xiaobao.Fragment;

public class TextFragment extends ArticlePageFragment {
}
