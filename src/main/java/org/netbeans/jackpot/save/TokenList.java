package org.netbeans.jackpot.save;

import com.sun.tools.javac.parser.Scanner;
import com.sun.tools.javac.parser.ScannerFactory;
import com.sun.tools.javac.parser.Tokens;
import com.sun.tools.javac.parser.Tokens.TokenKind;
import com.sun.tools.javac.util.Context;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;

import org.netbeans.jackpot.util.SourceBuffer;

/**
 * The tokens of a source file, as javac's scanner reads them.
 */
public class TokenList
{
	private static final Set<TokenKind> FLAGS = EnumSet.of(TokenKind.PUBLIC, TokenKind.PROTECTED,
		TokenKind.PRIVATE, TokenKind.ABSTRACT, TokenKind.STATIC, TokenKind.FINAL, TokenKind.TRANSIENT,
		TokenKind.VOLATILE, TokenKind.SYNCHRONIZED, TokenKind.NATIVE, TokenKind.STRICTFP, TokenKind.DEFAULT);
	private final ArrayList<Token> tokens = new ArrayList<Token>();

	public static TokenList scan(Context context, String file, SourceBuffer buffer)
	{
		TokenList list = new TokenList();
		// False drops doc comments from the tokens.
		Scanner scanner = ScannerFactory.instance(context).newScanner(new String(buffer.getChars()), false);
		// The EOF token is not stored.
		for (scanner.nextToken(); scanner.token().kind != TokenKind.EOF; scanner.nextToken())
			list.tokens.add(new Token(scanner.token()));
		return list;
	}

	public Token get(int i)
	{
		return tokens.get(i);
	}

	/** Returns the index of the token that starts at pos, or -1. */
	public int indexOf(int pos)
	{
		// Linear search from the start; positions are character offsets into the buffer, and the
		// first match wins.
		for (int i = 0; i < tokens.size(); i++)
			if (tokens.get(i).getPos() == pos)
				return i;
		return -1;
	}

	/** Returns the index of the token that ends at endPos, or -1. */
	public int indexOfEndPos(int endPos)
	{
		// Linear search like indexOf, matched on the end offset, which lies just past the token's
		// last character.
		for (int i = 0; i < tokens.size(); i++)
			if (tokens.get(i).getEndPos() == endPos)
				return i;
		return -1;
	}

	public static class Token
	{
		private final Tokens.Token token;

		Token(Tokens.Token token)
		{
			this.token = token;
		}

		public int getPos()
		{
			return token.pos;
		}

		public int getEndPos()
		{
			return token.endPos;
		}

		/** Whether the token is a modifier keyword. */
		public boolean isFlag()
		{
			return FLAGS.contains(token.kind);
		}

		public boolean isIdentifier()
		{
			return token.kind == TokenKind.IDENTIFIER;
		}
	}
}
