"""SCPI command parsing for the simulated bench instruments (stand-in for the command parser of a real SCPI
instrument, as the program's SCPI drivers talk to it).

A program message is one line: commands separated by ';', each a header (mnemonics separated by ':', a trailing '?'
for a query) and parameters separated by ','. A command without a leading ':' after a ';' is first tried relative
to the previous command's path, as SCPI does, then from the root. Mnemonics match their short form (the upper case
part of the pattern word) or their long form, in any case; '[...]' marks optional nodes.
Each instrument gives a table of (pattern, handler); a handler gets the parameter list and returns a reply text for
a query (None for a setting). Errors go to the instrument's error queue as SCPI error numbers.
"""


class ScpiError(Exception):
    def __init__(self, code, text):
        Exception.__init__(self, text)
        self.code = code
        self.text = text


def _compile(pattern):
    """'[SOURce:]VOLTage[:LEVel]' -> [('SOUR', 'SOURCE', True), ('VOLT', 'VOLTAGE', False), ...]"""
    nodes = []
    i = 0
    while i < len(pattern):
        opt = pattern[i] == '['
        if opt:
            j = pattern.index(']', i)
            word = pattern[i + 1:j]
            i = j + 1
        else:
            j = i
            while j < len(pattern) and pattern[j] not in '[:':
                j += 1
            word = pattern[i:j]
            i = j
        word = word.strip(':')
        if i < len(pattern) and pattern[i] == ':':
            i += 1
        if word:
            short = ''.join(c for c in word if c.isupper() or c in '*?')
            nodes.append((short, word.upper(), opt))
    return nodes


def _match(nodes, words):
    if not nodes:
        return not words
    short, long_, opt = nodes[0]
    if words and words[0] in (short, long_):
        if _match(nodes[1:], words[1:]):
            return True
    return opt and _match(nodes[1:], words)


def split_params(text):
    """Splits parameters on commas outside quotes; strings keep their quotes removed."""
    out, cur, q = [], '', None
    for c in text:
        if q:
            if c == q:
                q = None
            else:
                cur += c
        elif c in '"\'':
            q = c
        elif c == ',':
            out.append(cur.strip())
            cur = ''
        else:
            cur += c
    if cur.strip() or out:
        out.append(cur.strip())
    return out


def split_commands(line):
    out, cur, q = [], '', None
    for c in line:
        if q:
            if c == q:
                q = None
        elif c in '"\'':
            q = c
        elif c == ';':
            out.append(cur)
            cur = ''
            continue
        cur += c
    out.append(cur)
    return [c.strip() for c in out if c.strip()]


def number(p, lo=None, hi=None, named=None):
    """Parses a numeric parameter: a number (with an optional unit suffix), MIN, MAX or DEF."""
    s = p.strip().upper()
    if named and s in named:
        return named[s]
    if s in ('MIN', 'MINIMUM') and lo is not None:
        return lo
    if s in ('MAX', 'MAXIMUM') and hi is not None:
        return hi
    mult = {'M': 1e-3, 'MA': 1e-3, 'MV': 1e-3, 'U': 1e-6, 'K': 1e3, 'KOHM': 1e3}
    for unit in ('MV', 'MA', 'KOHM', 'OHM', 'V', 'A', 'W', 'M', 'U', 'K'):
        if s.endswith(unit) and len(s) > len(unit):
            try:
                v = float(s[:-len(unit)]) * mult.get(unit, 1.0)
                break
            except ValueError:
                pass
    else:
        try:
            v = float(s)
        except ValueError:
            raise ScpiError(-104, 'Data type error')
    if (lo is not None and v < lo) or (hi is not None and v > hi):
        raise ScpiError(-222, 'Data out of range')
    return v


def boolean(p):
    s = p.strip().upper()
    if s in ('1', 'ON'):
        return True
    if s in ('0', 'OFF'):
        return False
    raise ScpiError(-104, 'Data type error')


class ScpiParser:
    """Runs program messages against a table of (pattern, handler); a pattern ending in '?' is a query."""

    def __init__(self, table):
        self.table = [(_compile(p.rstrip('?')), p.endswith('?'), h) for p, h in table]

    def _find(self, words, query):
        for nodes, q, handler in self.table:
            if q == query and _match(nodes, words):
                return handler
        return None

    def execute(self, line):
        """Returns the reply message (query answers joined with ';') or None when nothing was asked.
        Errors raise nothing: they are handed to on_error and the command is skipped."""
        answers = []
        path = []
        for cmd in split_commands(line):
            head, _, params = cmd.partition(' ')
            if not head:
                continue
            query = head.endswith('?')
            absolute = head.startswith(':') or head.startswith('*')
            words = [w.upper() for w in head.strip(':').rstrip('?').split(':') if w]
            handler = None
            if not absolute and path:
                handler = self._find(path + words, query)
                if handler:
                    words = path + words
            if handler is None:
                handler = self._find(words, query)
            if handler is None:
                self.on_error(-113, 'Undefined header')
                continue
            if not head.startswith('*'):
                path = words[:-1]
            try:
                r = handler(split_params(params))
            except ScpiError as e:
                self.on_error(e.code, e.text)
                continue
            if query and r is not None:
                answers.append(str(r))
        if answers:
            return ';'.join(answers)
        return None

    def on_error(self, code, text):
        pass
